/*
 * Renders a home-screen widget with Jetpack Glance that lists habits, one row per habit. Each row
 * shows a tappable color strip, an emoji or first-letter badge, the title, a status line and, for
 * amount-tracked habits, a button. provideGlance calls AndroidWidgetUtils.updateWidgets, then
 * composes the state-reading HabitListView, which passes each habit and the shared SimpleEntry to
 * buildHabit. buildHabit works out the status text and hands the button to ToggleButton. Every
 * color comes from simpleEntry.isDarkMode(), which counts as light unless it is exactly true, and
 * getTimeFromSeconds formats the timer values.
 */
package app.disciplined.productive.structured.habit.tracker.widgets

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.background
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import app.disciplined.productive.structured.habit.tracker.R
import app.disciplined.productive.structured.habit.tracker.data.pojo.NativeHabit
import app.disciplined.productive.structured.habit.tracker.data.pojo.SimpleEntry
import app.disciplined.productive.structured.habit.tracker.widgets.services.AndroidWidgetUtils

class HabitListGlanceWidget : GlanceAppWidget() {

    /**
     * Ties currentState<SimpleEntry>() in HabitListView to this definition, so the type read there
     * must be the type this definition stores.
     */
    override val stateDefinition: SimpleEntryStateDefinition = SimpleEntryStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Runs on every provideGlance call, before provideContent starts the composition.
        AndroidWidgetUtils.updateWidgets(context)
        provideContent {
            GlanceTheme {
                HabitListView()
            }
        }
    }
    /**
     * Splits seconds into hours, minutes and seconds with / and %. For example, 3725 gives
     * "01:02:05" without symbols and "1 h 2 m 5 s" with them. 125 without symbols gives "02:05".
     * Hours of 10 or more are never padded, so 36000 gives "10:00:00".
     */
    fun getTimeFromSeconds(totalSeconds: Int, needSymbols: Boolean): String {
        val seconds = totalSeconds % 60
        val totalMinutes = totalSeconds / 60
        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60
        var hoursString = hours.toString()
        var minuteString = minutes.toString()
        var secondsString = seconds.toString()

        // A zero hour is dropped entirely, so the result then has only minute and second fields.
        if (hours < 10) {
            hoursString = "0$hoursString"
            if (hours == 0) {
                hoursString = ""
            } else if (needSymbols) {
                // Strips the zero just added, so the symbol form shows unpadded hours such as "1
                // h".
                hoursString = hoursString.substring(1)
            }
        }

        if (minutes < 10 && !needSymbols) {
            minuteString = "0$minuteString"
        }

        if (seconds < 10 && !needSymbols) {
            secondsString = "0$secondsString"
        }

        return if (needSymbols) {
            "${if (hoursString.isNotEmpty()) "$hoursString h " else ""}$minuteString m $secondsString s"
        } else {
            "${if (hoursString.isNotEmpty()) "$hoursString:" else ""}$minuteString:$secondsString"
        }
    }

    @Composable
    fun HabitListView() {
        // Reads the SimpleEntry held by SimpleEntryStateDefinition. When habits is null, the Column
        // is left empty.
        val currentState = currentState<SimpleEntry>()
        val habits = currentState.habits
        // No background is set on this Column; each row paints its own background in buildHabit.
        Column(modifier = GlanceModifier.fillMaxSize()) {
            habits?.forEach { nativeHabit ->
                buildHabit(nativeHabit = nativeHabit, simpleEntry = currentState)
            }
        }
    }

    @Composable
    fun HabitListView(simpleEntry: SimpleEntry, nativeHabits: List<NativeHabit>) {
        // A null isDarkMode() falls to the light colors, because only true selects the dark ones.
        val backgroundColor = if (simpleEntry.isDarkMode() == true) Color(0xFF04080A) else Color.White

        // Same color for day and night; the entry decides dark mode itself
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(backgroundColor, backgroundColor)
                .cornerRadius(12.dp)
        ) {
            nativeHabits.forEach { nativeHabit ->
                buildHabit(nativeHabit = nativeHabit, simpleEntry = simpleEntry)
            }
        }
    }

    @Composable
    fun buildHabit(nativeHabit: NativeHabit, simpleEntry: SimpleEntry) {
        // The row background and the text color are opposite pairs, so the text contrasts in both
        // modes.
        val rowBackgroundColor = if (simpleEntry.isDarkMode() == true) Color(0xFF04080A) else Color.White
        val color = if (simpleEntry.isDarkMode() == true) Color.White else Color(0xFF04080A)
        // A null completed counts as not completed for the title strike-through. The status line
        // tests completed == true, which gives the same result.
        val isCompleted = nativeHabit.completed ?: false
        // Falls back to "H" when the title is null. The initial badge below uses the same
        // fallback.
        val habitTitle = nativeHabit.title ?: "H"

        // parseColor needs a leading '#' and 6 or 8 hex digits, so the stored color is expected
        // without '#'. Any parse failure, including a null color that turns into "#null", gives
        // the fixed blue.
        val habitColor = try {
            Color(android.graphics.Color.parseColor("#${nativeHabit.color}"))
        } catch (e: Exception) {
            Color(0xFF39A1E2)
        }

        val isTimedHabit = nativeHabit.tracking == NativeHabit.TRACK_TIMER
        // A timer counts as running whenever timerStartedAt is set, whatever its value.
        val isHabitTimerOngoing = nativeHabit.timerStartedAt != null

        // Stays as the status when tracking matches none of the three constants below.
        var completionText = "Not completed"

        when (nativeHabit.tracking) {
            NativeHabit.TRACK_TASK -> {
                // For quit habits the wording is reversed: uncompleted reads "Stay Strong", and
                // completed reads "Unsuccessful".
                completionText = when (nativeHabit.type) {
                    NativeHabit.TYPE_QUIT -> "Stay Strong"
                    else -> "Not completed"
                }

                if (nativeHabit.completed == true) {
                    completionText = when (nativeHabit.type) {
                        NativeHabit.TYPE_QUIT -> "Unsuccessful"
                        else -> "Completed"
                    }
                }
            }
            NativeHabit.TRACK_AMOUNT -> {
                // For example, trackedValue 3 and amount 5 give "3/5 times", and an amount of 1
                // gives "0/1 time". Null values count as 0.
                val trackedVal = nativeHabit.trackedValue ?: 0
                val goalAmount = nativeHabit.amount ?: 0
                var timesText = "times"

                if (goalAmount == 1) {
                    timesText = "time"
                }

                completionText = "$trackedVal/$goalAmount $timesText"
            }
            NativeHabit.TRACK_TIMER -> {
                val trackedVal = nativeHabit.trackedValue ?: 0
                val habitDuration = nativeHabit.duration ?: 0

                // Both values use the colon form. For example, trackedValue 90 and duration 600
                // give "01:30/10:00".
                val timePassed = getTimeFromSeconds(trackedVal, false)
                val totalTime = getTimeFromSeconds(habitDuration, false)

                completionText = "$timePassed/$totalTime"
            }
        }

        // Applied after the when, so a running timer replaces the progress text.
        if (isTimedHabit && isHabitTimerOngoing) {
            completionText = "Timer ongoing"
        }

        // Both text lambdas are built here but only called inside the Column near the end of the
        // row.
        val title: @Composable () -> Unit = {
            Text(
                text = "${if (nativeHabit.isPro() == true) "👑" else ""}${habitTitle}",
                style = TextStyle(
                    fontSize = 16.sp,
                    color = ColorProvider(color),
                    textDecoration = if (isCompleted) {
                        TextDecoration.LineThrough
                    } else {
                        TextDecoration.None
                    }
                ),
                maxLines = 2
            )
        }

        val status: @Composable () -> Unit = {
            Text(
                text = completionText,
                style = TextStyle(
                    fontSize = 12.sp,
                    color = ColorProvider(color),
                    textDecoration = if (nativeHabit.completed == true) {
                        TextDecoration.LineThrough
                    } else {
                        TextDecoration.None
                    }
                ),
                modifier = GlanceModifier.fillMaxWidth().padding(top = 4.dp)
            )
        }

        Box {
            // The widget_bg drawable is tinted with the row background color, so the row follows
            // dark mode.
            Row(
                modifier = GlanceModifier.fillMaxWidth().background(ImageProvider(R.drawable.widget_bg), colorFilter = ColorFilter.tint(ColorProvider(rowBackgroundColor))),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.Start
            ) {
                // An 8dp by 80dp strip in the habit color. Tapping it runs OpenHabitAction with
                // the habit's id. habitId must be non-null, because !! throws during composition
                // otherwise.
                Box(modifier = GlanceModifier.width(8.dp).height(80.dp).background(ImageProvider(R.drawable.circle), colorFilter = ColorFilter.tint(ColorProvider(habitColor))).clickable(actionRunCallback<OpenHabitAction>(actionParametersOf(habitIdParamKey to nativeHabit.habitId!!))), Alignment.CenterStart) {}
                // A 40dp circle tinted with the row background, holding either the emoji or a
                // colored initial badge.
                Box(modifier = GlanceModifier.size(40.dp).background(ImageProvider(R.drawable.circle), colorFilter = ColorFilter.tint(ColorProvider(rowBackgroundColor))), contentAlignment = Alignment.Center) {
                    val emoji = nativeHabit.emoji
                    if (emoji != null) {
                        Text(
                            text = emoji,
                            modifier = GlanceModifier.size(20.dp)
                        )
                    } else {
                        Box(modifier = GlanceModifier.size(20.dp).cornerRadius(12.dp).background(ImageProvider(R.drawable.widget_button_bg), colorFilter = ColorFilter.tint(ColorProvider(habitColor))), contentAlignment = Alignment.Center) {
                            Text(
                                text = (nativeHabit.title ?: "H").take(1),
                                style = TextStyle(fontSize = 12.sp, color = ColorProvider(rowBackgroundColor), textAlign = TextAlign.Center),
                            )
                        }
                    }
                }
                val isGoalHabit = nativeHabit.tracking == NativeHabit.TRACK_AMOUNT
                // Amount habits get a 148dp text column instead of 160dp, which leaves room for
                // the 40dp button after it.
                val columnModifier: GlanceModifier = if (isGoalHabit) GlanceModifier.padding(8.dp).width(148.dp) else GlanceModifier.padding(8.dp).width(160.dp)

                Column(modifier = columnModifier, horizontalAlignment = Alignment.Start) {
                    title()
                    status()
                }

                // From buildHabit, ToggleButton is reached only for TRACK_AMOUNT habits. There the
                // button is always habitColor with a white plus.
                if (isGoalHabit) {
                    ToggleButton(nativeHabit, simpleEntry, habitColor)
                }
            }
        }
    }

    @Composable
    fun NoPrimeView(simpleEntry: SimpleEntry) {
        val bgViewBackgroundColor = if (simpleEntry.isDarkMode() == true) Color(0xFF04080A) else Color.White
        val labelColor = if (simpleEntry.isDarkMode() == true) Color.White else Color(0xFF04080A)

        // The background is 70% opaque in both modes. Tapping anywhere in the box runs
        // OpenPrimeAction with no parameters.
        Box(
            modifier = GlanceModifier.fillMaxSize()
                .background(bgViewBackgroundColor.copy(alpha = 0.7f),
                    bgViewBackgroundColor.copy(alpha = 0.7f))
                .clickable(actionRunCallback<OpenPrimeAction>(actionParametersOf()))
        ) {
            Row(
                modifier = GlanceModifier.fillMaxWidth().fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The Row fills the box and centers this text both ways.
                Text(
                    text = "Get Premium Subscription!\n\nFollow in-app instructions",
                    style = TextStyle(fontSize = 20.sp, color = ColorProvider(labelColor), textAlign = TextAlign.Center),
                    modifier = GlanceModifier.wrapContentHeight()
                )
            }
        }
    }

    @Composable
    fun GlanceNoDataSmallView(simpleEntry: SimpleEntry) {
        val bgViewBackgroundColor = if (simpleEntry.isDarkMode() == true) Color(0xFF04080A) else Color.White
        val labelColor = if (simpleEntry.isDarkMode() == true) Color.White else Color(0xFF04080A)

        // Unlike NoPrimeView, this background is fully opaque. Tapping anywhere runs
        // OpenNewHabitAction with no parameters.
        Box(
            modifier = GlanceModifier.fillMaxSize()
                .background(bgViewBackgroundColor, bgViewBackgroundColor)
                .clickable(actionRunCallback<OpenNewHabitAction>(actionParametersOf()))
        ) {
            Row(
                modifier = GlanceModifier.fillMaxWidth().fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = GlanceModifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The circle drawable is drawn untinted at 40dp, beside the "Create Habit"
                    // label.
                    Image(
                        provider = ImageProvider(R.drawable.circle),
                        contentDescription = "+",
                        modifier = GlanceModifier.width(40.dp).height(40.dp))
                    Text(
                        text = "Create Habit",
                        style = TextStyle(fontSize = 20.sp, color = ColorProvider(labelColor)),
                        modifier = GlanceModifier.wrapContentHeight()
                    )
                }
            }
        }
    }

    @Composable
    fun ToggleButton(nativeHabit: NativeHabit, simpleEntry: SimpleEntry, habitColor: Color) {
        val rowBackgroundColor = if (simpleEntry.isDarkMode() == true) Color(0xFF04080A) else Color.White
        val isTaskHabit = nativeHabit.tracking == NativeHabit.TRACK_TASK
        val isTimedHabit = nativeHabit.tracking == NativeHabit.TRACK_TIMER
        val isHabitTimerOngoing = nativeHabit.timerStartedAt != null
        val isGoalHabit = nativeHabit.tracking == NativeHabit.TRACK_AMOUNT
        val isCompleted = nativeHabit.completed ?: false

        // The tap target is 40dp by 80dp, taller than the 40dp visible button, and matches the
        // row's strip height. Tapping runs ToggleHabitAction with the habit's id, so habitId must
        // be non-null.
        Box(
            modifier = GlanceModifier.size(40.dp, 80.dp)
                .clickable(actionRunCallback<ToggleHabitAction>(actionParametersOf(
                    habitIdParamKey to nativeHabit.habitId!!)
                )),
            contentAlignment = Alignment.Center
        ) {
            // Task habits turn the row background color once completed, blending into the row.
            // Running timers show red, and every other case uses the habit color.
            val buttonColor = if (isTaskHabit) {
                if (isCompleted) rowBackgroundColor else habitColor
            } else if (isTimedHabit) {
                if (isHabitTimerOngoing) Color.Red else habitColor
            } else if (isGoalHabit) {
                habitColor
            } else {
                habitColor
            }

            Box(
                modifier = GlanceModifier.size(40.dp).cornerRadius(16.dp)
                    .background(ImageProvider(R.drawable.widget_button_bg), colorFilter = ColorFilter.tint(ColorProvider(buttonColor))), contentAlignment = Alignment.Center) {
                // The check icon appears only for completed task habits and keeps its own colors.
                // Every other case shows the plus, tinted white.
                if (isTaskHabit && isCompleted) {
                    Image(
                        provider = ImageProvider(R.drawable.check),
                        contentDescription = "check",
                        modifier = GlanceModifier.size(24.dp)
                    )
                } else {
                    Image(
                        provider = ImageProvider(R.drawable.add),
                        contentDescription = "plus",
                        modifier = GlanceModifier.width(24.dp).height(24.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(Color.White))
                    )
                }
            }
        }
    }
}
