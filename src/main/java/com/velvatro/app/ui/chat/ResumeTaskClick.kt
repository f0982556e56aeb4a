/*
 * Click handler that, inside the given scope, marks the chat busy and passes every shared chat
 * state holder to watch for the job id currently in activeJob. Failures other than cancellation
 * are shown through status instead of escaping the coroutine.
 */
package com.velvatro.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velvatro.app.data.cloud.SecureStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Resumes watching the active job; the busy flag is cleared however the watch ends.
internal class ResumeTaskClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val activeJob: MutableState<String?>,
    private val chat: ChatClient,
    private val lines: SnapshotStateList<ChatLine>,
    private val taskStore: SecureStore,
    private val taskKey: String,
    private val startedAt: MutableState<Long>,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            busy.value = true
            try {
                // activeJob must already hold an id; if it is null, the NullPointerException is
                // caught below and becomes a status message.
                watch(chat, lines, taskStore, taskKey, activeJob, busy, startedAt, status, activeJob.value!!)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops and the cancel is not
                // reported as a connection failure.
                throw error
            } catch (error: Exception) {
                status.value = error.message ?: "连接失败"
            } finally {
                busy.value = false
            }
        }
    }
}
