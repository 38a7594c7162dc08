/*
 * Ties HabitListGlanceWidget to this app widget receiver, so the update broadcasts it gets lay out
 * that widget for the given ids.
 */
package app.disciplined.productive.structured.habit.tracker.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The widget's start: the launcher sends it APPWIDGET_UPDATE for each placed widget. */
class HabitListGlanceWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = HabitListGlanceWidget()
}
