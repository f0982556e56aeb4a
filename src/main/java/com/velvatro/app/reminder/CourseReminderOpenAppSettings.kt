/*
 * Opens this app's notification settings page through openSettings. The package name is set as the
 * extra the page reads, and the shared error state is passed along.
 */
package com.velvatro.app.reminder

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal class CourseReminderOpenAppSettings(
    private val context: Context,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        openSettings(
            context,
            error,
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE,
                context.packageName
            )
        )
    }
}
