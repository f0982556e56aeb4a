/*
 * Handles the reminder on/off switch by storing the new value and passing it to
 * CourseReminders.configure, so both happen on every change.
 */
package com.velvatro.app.reminder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class CourseReminderEnabledChange(
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val enabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        enabled.value = value
        CourseReminders.configure(context, value)
        // The notification permission is requested only when turning on, on Android 13 or newer,
        // and only if it is not yet granted. Turning off or running an older release skips the
        // request, and the launcher's result is not read here.
        if (
            value &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
