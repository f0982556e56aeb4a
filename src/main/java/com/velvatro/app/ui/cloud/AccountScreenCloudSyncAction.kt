/*
 * Starts a schedule sync with the "cloud" argument, passing it to accountScreenRunTask together
 * with the shared busy, status and online states.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudSync
import kotlinx.coroutines.CoroutineScope

internal class AccountScreenCloudSyncAction(
    private val context: Context,
    private val token: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val online: MutableState<Boolean?>
) : () -> Unit {
    override operator fun invoke() =
        accountScreenRunTask(scope, busy, status, online) { CloudSync(context).syncSchedule(token, "cloud") }
}
