/*
 * Closes the reminder popup by setting the shared popup state to null.
 */
package com.velvatro.app.reminder

internal object CourseReminderPopupDismiss : () -> Unit {
    override fun invoke() { CourseReminders.popup.value = null }
}
