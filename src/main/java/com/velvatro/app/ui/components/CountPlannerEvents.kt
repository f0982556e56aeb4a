/*
 * Syncs planner events to the calendar, enables calendar syncing, and returns the sync count.
 */
package com.velvatro.app.ui.components

import android.content.Context
import com.velvatro.app.planner.PlannerCalendar

internal fun countCalendarEvents(context: Context): Int {
    val count = PlannerCalendar.sync(context)
    PlannerCalendar.enable(context)
    return count
}
