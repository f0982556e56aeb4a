/*
 * Sends the user to the system page where this app can be granted exact alarm scheduling, with the
 * app chosen by a package: URI.
 */
package com.velvatro.app.reminder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal class CourseReminderOpenExactAlarm(
    private val context: Context,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // This settings action exists only from Android 12 (S). On older releases the click does
        // nothing, since exact alarms needed no such grant there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) openSettings(
            context,
            error,
            Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${context.packageName}")
            )
        )
    }
}
