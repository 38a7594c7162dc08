/*
 * Names where the app keeps the widget's entry, and refreshes all placed widgets from it.
 */
package app.disciplined.productive.structured.habit.tracker.widgets.services

import android.content.Context
import androidx.glance.appwidget.updateAll

import app.disciplined.productive.structured.habit.tracker.widgets.HabitListGlanceWidget

/**
 * SimpleEntryStateDefinition and the test host both use these names, so the code that reads the
 * entry and the code that writes it stay in step.
 */
object AndroidWidgetUtils {
    /** The app saves its SimpleEntry as JSON in these SharedPreferences, under this key. */
    const val PREFERENCES_NAME = "habit_widget"
    const val ENTRY_KEY = "simple_entry"

    /**
     * Has every placed HabitListGlanceWidget show the saved entry: a running session reloads its
     * state, and only a widget without one starts a session (and so calls provideGlance).
     */
    suspend fun updateWidgets(context: Context) = HabitListGlanceWidget().updateAll(context)
}
