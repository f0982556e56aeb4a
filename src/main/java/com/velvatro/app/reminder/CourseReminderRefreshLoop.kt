/*
 * Asks for one reschedule, then calls refresh in an endless loop that ends only when its coroutine
 * is cancelled at a delay.
 */
package com.velvatro.app.reminder

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun courseReminderRefreshLoop(
    context: Context,
    refresh: () -> Unit,
    user: MutableState<String?>
) {
    // Requested once, before the first refresh.
    CourseReminders.requestReschedule(context)
    while (true) {
        refresh()
        // Poll more often while no user is known yet.
        delay(if (user.value == null) 2_000L else 15_000L)
    }
}
