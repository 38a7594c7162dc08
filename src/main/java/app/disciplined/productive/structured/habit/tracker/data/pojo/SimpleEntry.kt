/*
 * Holds the whole saved widget state, which SimpleEntryStateDefinition parses and
 * ToggleHabitAction copies with changed habits.
 */
package app.disciplined.productive.structured.habit.tracker.data.pojo

/** What the app saves for the widget: its habits and whether it is in dark mode. */
data class SimpleEntry(
    val habits: List<NativeHabit>? = null,
    val darkMode: Boolean? = null
) {
    fun isDarkMode(): Boolean? = darkMode
}
