/*
 * Logs out after one last best-effort schedule sync. busy stays set while it runs, and the session
 * is cleared and onLogout called whatever the sync does.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun logoutWithSync(
    context: Context,
    token: String,
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    try {
        com.velvatro.app.data.cloud.CloudSync(context).syncSchedule(token)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed final sync does not stop the logout.
    } finally {
        com.velvatro.app.data.cloud.CloudSession(context).clear()
        busy.value = false
        onLogout()
    }
}
