/*
 * Holds one saved habit with every field nullable, so a JSON entry may leave any of them out.
 * ToggleHabitAction matches the tracking strings below to choose how a tap changes the habit.
 */
package app.disciplined.productive.structured.habit.tracker.data.pojo

/** One habit as the app saves it for the widget. Any member may be missing from the saved JSON. */
data class NativeHabit(
    val habitId: String? = null,
    val title: String? = null,
    val emoji: String? = null,
    /** Hex colour without the leading '#', such as "39A1E2". */
    val color: String? = null,
    val type: String? = null,
    val tracking: String? = null,
    val completed: Boolean? = null,
    val trackedValue: Int? = null,
    val amount: Int? = null,
    /** Seconds. */
    val duration: Int? = null,
    /** Epoch millis at which the running timer started; null when no timer runs. */
    val timerStartedAt: Long? = null,
    val pro: Boolean? = null
) {
    /**
     * Returns the stored flag unchanged, so an absent value stays null rather than becoming false.
     */
    fun isPro(): Boolean? = pro

    companion object {
        /**
         * Matched by exact, case-sensitive comparison. A habit whose tracking is null or any other
         * string is left unchanged by a tap.
         */
        const val TRACK_TASK = "task"
        const val TRACK_AMOUNT = "amount"
        const val TRACK_TIMER = "timer"
        const val TYPE_QUIT = "quit"
    }
}
