/*
 * Handles taps on the widget. Three actions open app screens through deep links limited to this
 * app's package. ToggleHabitAction records one tap on a habit: it reads, changes and writes the
 * saved entry through SimpleEntryStateDefinition's locked update. It then refreshes every placed
 * widget so they all show the new values.
 */
package app.disciplined.productive.structured.habit.tracker.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState

import app.disciplined.productive.structured.habit.tracker.data.pojo.NativeHabit
import app.disciplined.productive.structured.habit.tracker.widgets.services.AndroidWidgetUtils

/**
 * OpenHabitAction and ToggleHabitAction read the tapped habit's id under this key. A tap that
 * carries no value gets null here.
 */
val habitIdParamKey = ActionParameters.Key<String>("habitId")

/** Starts the app's screen that the deep link names; the app handles these links, not this project. */
private fun Context.openLink(link: String) = startActivity(
    Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
)

class OpenHabitAction : ActionCallback {
    // The id is percent-encoded so that it stays one path segment. For example, h/1 becomes h%2F1.
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        context.openLink("habittracker://habit/" + Uri.encode(parameters[habitIdParamKey]))
}

class OpenPrimeAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        context.openLink("habittracker://prime")
}

class OpenNewHabitAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        context.openLink("habittracker://new-habit")
}

/** Records the tapped habit in the saved entry, then has every placed widget show it. */
class ToggleHabitAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A tap without an id changes nothing and refreshes nothing.
        val habitId = parameters[habitIdParamKey] ?: return
        // Only the habit with the matching id changes. An unknown id or a null list keeps the
        // entry equal, but updateData still writes it back.
        updateAppWidgetState(context, SimpleEntryStateDefinition, glanceId) { entry ->
            entry.copy(habits = entry.habits?.map { if (it.habitId == habitId) record(it, System.currentTimeMillis()) else it })
        }
        // Runs after the write has committed, so each widget that reloads reads the new entry.
        AndroidWidgetUtils.updateWidgets(context)
    }

    /**
     * Works out a habit after one tap, by its tracking. Amount adds one and is completed once it
     * reaches amount, treating a null amount as 0: 4 of 5 becomes 5, completed. Task flips
     * completed, with null counting as false. Timer starts on one tap and stops on the next.
     */
    private fun record(habit: NativeHabit, now: Long): NativeHabit {
        val tracked = habit.trackedValue ?: 0
        return when (habit.tracking) {
            NativeHabit.TRACK_AMOUNT -> habit.copy(trackedValue = tracked + 1, completed = tracked + 1 >= (habit.amount ?: 0))
            NativeHabit.TRACK_TASK -> habit.copy(completed = habit.completed != true)
            NativeHabit.TRACK_TIMER -> if (habit.timerStartedAt == null) {
                habit.copy(timerStartedAt = now)
            } else {
                // Elapsed milliseconds are truncated to whole seconds before they are added. With
                // 10 tracked and 90,500 ms elapsed, the total is 10 + 90 = 100, which meets a
                // duration of 100.
                val total = tracked + ((now - habit.timerStartedAt) / 1000).toInt()
                habit.copy(trackedValue = total, timerStartedAt = null, completed = total >= (habit.duration ?: 0))
            }
            else -> habit
        }
    }
}
