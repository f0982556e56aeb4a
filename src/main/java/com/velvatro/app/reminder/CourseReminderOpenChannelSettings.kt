/*
 * Opens the system settings for this app's course_reminders_v1 notification channel through
 * openSettings. The page needs both the package name extra and the channel id extra, so both are
 * set, and the error state is passed along.
 */
package com.velvatro.app.reminder

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal class CourseReminderOpenChannelSettings(
    private val context: Context,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        openSettings(
            context,
            error,
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, CourseReminders.CHANNEL)
        )
    }
}
