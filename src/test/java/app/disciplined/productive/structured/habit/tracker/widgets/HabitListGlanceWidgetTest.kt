/*
 * Robolectric tests place the widget through WidgetHost, feed it saved entries and simulated taps,
 * and check the rendered rows and the saved state. They also check text colours, strikethrough and
 * the deep links that were started. ViewWidget renders single views of HabitListGlanceWidget
 * outside a placed widget, so each view can be checked alone. Each test saves its own entry before
 * placing, because the widget reads only what is saved.
 */
package app.disciplined.productive.structured.habit.tracker.widgets

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.provideContent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

import app.disciplined.productive.structured.habit.tracker.data.pojo.NativeHabit
import app.disciplined.productive.structured.habit.tracker.data.pojo.SimpleEntry
import app.disciplined.productive.structured.habit.tracker.widgets.services.AndroidWidgetUtils

/** Shows one of the widget's views on its own, as the app's other widgets would. */
class ViewWidget(val content: @Composable HabitListGlanceWidget.() -> Unit) : GlanceAppWidget() {
    /**
     * Each composition makes a fresh HabitListGlanceWidget as the receiver of the content lambda,
     * so views can be shown without placing a widget.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) = provideContent { HabitListGlanceWidget().content() }
}

@RunWith(RobolectricTestRunner::class)
class HabitListGlanceWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun texts(view: View) = WidgetHost.views(view).filterIsInstance<TextView>()
    /**
     * True only for a Spanned text that carries at least one StrikethroughSpan. A plain string
     * counts as not struck.
     */
    private fun struck(text: TextView) = (text.text as? Spanned)?.getSpans(0, text.length(), StrikethroughSpan::class.java)?.isNotEmpty() == true
    /**
     * Reads the entry as the widgets see it. The state definition ignores the file key, so an
     * empty one is enough.
     */
    private fun saved() = runBlocking { SimpleEntryStateDefinition.getDataStore(context, "").data.first() }
    /**
     * Views with click listeners are the tap targets that the rendered RemoteViews expose.
     */
    private fun clickables(view: View) = WidgetHost.views(view).filter { it.hasOnClickListeners() }
    /**
     * Waits until some activity has started, then checks that it has the package and new-task flag
     * that openLink sets, and returns its data string.
     */
    private fun startedLink(): String? {
        WidgetHost.idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(context.packageName, intent.`package`)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        return intent.dataString
    }

    @Test
    fun placedWidgetShowsTheSavedHabitsOneUnderAnother() {
        // The sample file is resolved against the working directory the tests run in.
        WidgetHost.saveEntry(context, File("sample-entry.json").readText())
        val view = WidgetHost.place(context)
        // Each expected row is that line's texts joined by two spaces, as WidgetHost.rows builds
        // them.
        assertEquals(listOf("S  Smoking  Unsuccessful", "📚  Read  2/5 times", "R  Run  Timer ongoing", "Y  👑Yoga  Not completed"), WidgetHost.rows(view))
        val titles = texts(view).filter { it.text.toString() in setOf("Smoking", "Read") }
        // Only the first of these two titles is drawn struck through.
        assertEquals(listOf(true, false), titles.map(::struck))
        // Checks the title colour when darkMode is absent, which the dark-mode entry below
        // compares against.
        assertEquals(0xFF04080A.toInt(), titles[0].currentTextColor)

        WidgetHost.saveEntry(context, """{"darkMode": true, "habits": [{"habitId": "w", "title": "Walk", "tracking": "task"}]}""")
        // Saving alone changes nothing on screen. updateWidgets makes the placed widget reload,
        // and shown waits until the new row appears.
        runBlocking { AndroidWidgetUtils.updateWidgets(context) }
        val updated = WidgetHost.shown(context) { WidgetHost.rows(it) == listOf("W  Walk  Not completed") }
        // Index 1 is the title, which follows the leading letter.
        assertEquals(0xFFFFFFFF.toInt(), texts(updated)[1].currentTextColor)
    }

    @Test
    fun placedWidgetWithoutSavedEntryShowsNoRows() {
        // With no saved entry, the state is an empty SimpleEntry, and no rows are drawn.
        assertEquals(emptyList<String>(), WidgetHost.rows(WidgetHost.place(context)))
    }

    @Test
    fun tappingColourStripOpensThatHabit() {
        WidgetHost.saveEntry(context, """{"habits": [{"habitId": "h/1", "title": "Walk", "tracking": "task"}]}""")
        // For this task habit there is exactly one clickable. Its id must arrive with the slash
        // encoded.
        clickables(WidgetHost.place(context)).single().performClick()
        assertEquals("habittracker://habit/h%2F1", startedLink())
    }

    @Test
    fun tappingToggleRecordsTheAmountAndShowsIt() {
        WidgetHost.saveEntry(context, """{"habits": [{"habitId": "r", "title": "Read", "tracking": "amount", "trackedValue": 4, "amount": 5}]}""")
        // The last clickable is the toggle. Going 4 to 5 of 5 completes the habit.
        clickables(WidgetHost.place(context)).last().performClick()
        // The toggle's refresh re-renders the widget, so the row reaches 5/5 and the title becomes
        // struck through.
        val view = WidgetHost.shown(context) { WidgetHost.rows(it) == listOf("R  Read  5/5 times") }
        assertTrue(struck(texts(view)[1]))
        assertEquals(NativeHabit(habitId = "r", title = "Read", tracking = NativeHabit.TRACK_AMOUNT, trackedValue = 5, amount = 5, completed = true), saved().habits!!.single())
    }

    @Test
    fun toggleRecordsTasksAndTimers() {
        WidgetHost.saveEntry(context, """{"habits": [{"habitId": "t", "tracking": "task"}, {"habitId": "m", "tracking": "timer", "trackedValue": 10, "duration": 100}]}""")
        WidgetHost.place(context)
        // The placed widget's GlanceId lets the test call ToggleHabitAction directly instead of
        // clicking.
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(WidgetHost.widgetId)
        fun toggle(id: String) = runBlocking { ToggleHabitAction().onAction(context, glanceId, actionParametersOf(habitIdParamKey to id)) }
        val before = saved()
        // An unknown id must leave the saved entry equal to the one before.
        toggle("unknown")
        assertEquals(before, saved())

        toggle("t")
        assertEquals(true, saved().habits!![0].completed)
        toggle("t")
        assertEquals(false, saved().habits!![0].completed)

        // The first timer tap only stores the start time; the next tap stops it.
        toggle("m")
        val started = saved().habits!![1].timerStartedAt!!
        assertTrue(System.currentTimeMillis() - started in 0..5_000)
        // Replaces the entry with only the timer, started 90.5 s earlier. The next tap adds 90
        // whole seconds to the 10 tracked, reaching the 100 s duration, and clears timerStartedAt.
        WidgetHost.saveEntry(context, """{"habits": [{"habitId": "m", "tracking": "timer", "trackedValue": 10, "duration": 100, "timerStartedAt": ${started - 90_500}}]}""")
        toggle("m")
        assertEquals(NativeHabit(habitId = "m", tracking = NativeHabit.TRACK_TIMER, trackedValue = 100, duration = 100, completed = true), saved().habits!!.single())
    }

    private fun show(content: @Composable HabitListGlanceWidget.() -> Unit): View =
        runBlocking { ViewWidget(content).compose(context) }.apply(context, FrameLayout(context))

    @Test
    fun viewsShowTheirTextsAndOpenTheirScreens() {
        val entry = SimpleEntry(darkMode = true)
        val habits = listOf(NativeHabit(habitId = "a", title = "Walk", tracking = NativeHabit.TRACK_TASK), NativeHabit(habitId = "b", title = "Read"))
        // A habit without tracking still shows Not completed.
        assertEquals(listOf("W  Walk  Not completed", "R  Read  Not completed"), WidgetHost.rows(show { HabitListView(entry, habits) }))

        val premium = show { NoPrimeView(entry) }
        assertEquals(listOf("Get Premium Subscription!\n\nFollow in-app instructions"), texts(premium).map { it.text.toString() })
        clickables(premium).single().performClick()
        assertEquals("habittracker://prime", startedLink())

        val noData = show { GlanceNoDataSmallView(entry) }
        assertEquals(listOf("Create Habit"), texts(noData).map { it.text.toString() })
        clickables(noData).single().performClick()
        assertEquals("habittracker://new-habit", startedLink())
    }

    @Test
    fun timeFromSecondsPadsOnlyTheColonForm() {
        val widget = HabitListGlanceWidget()
        // The colon form pads every part to two digits and leaves out hours when there are none:
        // 65 gives 01:05. The word form never pads but keeps zero parts: 36007 gives 10 h 0 m 7 s.
        assertEquals("01:02:05", widget.getTimeFromSeconds(3725, false))
        assertEquals("1 h 2 m 5 s", widget.getTimeFromSeconds(3725, true))
        assertEquals("01:05", widget.getTimeFromSeconds(65, false))
        assertEquals("10:20:30", widget.getTimeFromSeconds(37230, false))
        assertEquals("10 h 0 m 7 s", widget.getTimeFromSeconds(36007, true))
    }
}
