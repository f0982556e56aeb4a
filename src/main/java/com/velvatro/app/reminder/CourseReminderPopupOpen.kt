/*
 * Clears the reminder popup first, then runs the supplied schedule-opening callback.
 */
package com.velvatro.app.reminder

internal class CourseReminderPopupOpen(
    private val onOpenSchedule: () -> Unit
) : () -> Unit {
    override fun invoke() { CourseReminders.popup.value = null; onOpenSchedule() }
}
