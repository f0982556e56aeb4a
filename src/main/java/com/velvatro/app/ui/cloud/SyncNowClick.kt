/*
 * Click handler for a manual sync. It sets the syncing status text and hands scheduleSyncTask to
 * runTask, which shares the busy, status and online states.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SyncNowClick(
    private val status: MutableState<String>,
    private val context: Context,
    private val token: String,
    private val onScheduleUpdated: () -> Unit,
    private val online: MutableState<Boolean?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before the task starts so SyncButtonLabel sees this exact text while busy.
        status.value = "正在同步课表…"
        runTask(
            scope,
            busy,
            status,
            online,
        ) {
            scheduleSyncTask(context, token, onScheduleUpdated, online)
        }
    }
}
