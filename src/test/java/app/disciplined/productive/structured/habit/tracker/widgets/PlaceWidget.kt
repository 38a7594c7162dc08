/*
 * Does the launcher's part under Robolectric. WidgetHost saves an entry where the app keeps it,
 * installs the receiver's provider, binds a new widget id and sends the update broadcast. It then
 * runs the main looper until the shadow widget manager holds views for that id. rows lays those
 * views out and reads text lines from top to bottom. PlaceWidget runs this path once on a file
 * given as a system property, and the tests reuse WidgetHost for every placement.
 */
package app.disciplined.productive.structured.habit.tracker.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

import app.disciplined.productive.structured.habit.tracker.widgets.services.AndroidWidgetUtils

/**
 * The example: does the launcher's part in Robolectric. It saves the entry in the JSON file named by
 * -Dentry as the app does, places a HabitListGlanceWidget through its receiver and prints its rows.
 */
@RunWith(RobolectricTestRunner::class)
class PlaceWidget {
    @Test
    fun place() {
        val context = RuntimeEnvironment.getApplication()
        // The entry property must be set, because File rejects the null that getProperty returns
        // when it is absent.
        WidgetHost.saveEntry(context, File(System.getProperty("entry")).readText())
        WidgetHost.rows(WidgetHost.place(context)).forEach(::println)
    }
}

object WidgetHost {
    /** The id of the widget placed last: each one gets a new id, as a launcher gives. */
    var widgetId = 0
        private set

    /** Saves the entry as the app does. */
    fun saveEntry(context: Context, json: String) {
        // commit stores the string synchronously, so the widget can read it as soon as it is
        // placed.
        context.getSharedPreferences(AndroidWidgetUtils.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(AndroidWidgetUtils.ENTRY_KEY, json).commit()
    }

    /** Places a widget through its receiver and returns the first views that it shows. */
    fun place(context: Context): View {
        // Glance runs its widget sessions through WorkManager, so a test WorkManager must exist
        // before the broadcast.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val provider = ComponentName(context, HabitListGlanceWidgetReceiver::class.java)
        val info = AppWidgetProviderInfo().apply { this.provider = provider }
        // The provider must be installed and the id bound, or the shadow manager holds no widget
        // to show views for.
        manager.addInstalledProvider(info)
        manager.addBoundWidget(++widgetId, info)
        // The broadcast names the receiver and the new id, so only that widget is composed.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        // Accepts the first views shown, whatever they contain.
        return shown(context) { true }
    }

    /** Runs the main looper until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        // Gives up to 400 rounds of 50 ms looper time, about 20 s in all. The 20 ms real sleep
        // between rounds lets work on other threads move forward.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(20)
        }
        error("the awaited never came")
    }

    /** Runs the main looper until the placed widget's views meet the condition, and returns them. */
    fun shown(context: Context, condition: (View) -> Boolean): View {
        var view: View? = null
        // getViewFor is null until the widget has views. takeIf keeps a view only once it meets
        // the condition, and otherwise polling goes on.
        idleUntil { view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)?.takeIf(condition); view != null }
        return view!!
    }

    /**
     * Flattens the tree depth first, each parent before its children.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Lays the widget out at 800x1200 px and gives a line a row top to bottom: the texts at that height. */
    fun rows(view: View): List<String> {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 800, 1200)
        // Takes the root's first child as the list, with each child of it being part of a row.
        val list = (view as ViewGroup).getChildAt(0) as ViewGroup
        // Children with the same top edge form one row, and sorting by top puts rows in order from
        // top to bottom. The texts keep child order within a row.
        return (0 until list.childCount).map { list.getChildAt(it) }.groupBy { it.top }.toSortedMap().values.map { row ->
            row.flatMap { views(it) }.filterIsInstance<TextView>().joinToString("  ") { it.text }
        }
    }
}
