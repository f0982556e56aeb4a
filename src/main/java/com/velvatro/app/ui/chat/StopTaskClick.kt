/*
 * Click handler that, inside the given scope, posts a cancel request for the job id in activeJob
 * and reports any failure through status.
 */
package com.velvatro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.SecureStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Asks the server to cancel the active job; the stored job is dropped only when nothing is busy.
internal class StopTaskClick(
    private val scope: CoroutineScope,
    private val chat: ChatClient,
    private val taskStore: SecureStore,
    private val taskKey: String,
    private val activeJob: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                chat.call("/api/ai/chat/jobs/${activeJob.value}/cancel", "POST", JSONObject())
                // This runs only after call returns without throwing, so a failed request leaves
                // the job id stored under taskKey and in activeJob.
                if (!busy.value) {
                    taskStore.remove(taskKey)
                    activeJob.value = null
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the general catch so it is not shown as a stop
                // failure.
                throw error
            } catch (error: Exception) {
                status.value = error.message ?: "停止失败"
            }
        }
    }
}
