/*
 * Requests calendar read and write access, but only while the page is alive and the session still
 * holds the captured token.
 */
package com.velvatro.app.ui.components

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudSession

internal fun launchCalendarPermission(
    session: CloudSession,
    capturedToken: String?,
    calendarPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    alive: MutableState<Boolean>,
    calendarPending: MutableState<Boolean>
) {
    if (!alive.value || session.token != capturedToken) return
    // Set before launching so the flag is already true when the permission result arrives.
    calendarPending.value = true
    calendarPermission.launch(
        arrayOf(
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        )
    )
}

/** The page's form: writes to the pending flag go to [setPending], before the request is launched. */
internal fun bridgeSyncCalendar(
    session: CloudSession,
    capturedToken: String?,
    calendarPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    alive: MutableState<Boolean>,
    setPending: (Boolean) -> Unit
) {
    val pending = object : MutableState<Boolean> {
        override var value = false
            set(flag) { field = flag; setPending(flag) }
        override fun component1() = value
        override fun component2(): (Boolean) -> Unit = { value = it }
    }
    launchCalendarPermission(session, capturedToken, calendarPermission, alive, pending)
}
