/*
 * Wraps reads and writes of Compose MutableState in small accessor functions, and polls a
 * server-side AI chat job until it ends. watch records the job id, then loops: it fetches the job,
 * upserts one user line and one assistant line into the shared message list, and updates the
 * status text and creation time. On a finished, failed, cancelled or vanished job it removes the
 * stored key, clears the job id and returns. Transient errors are retried, and the fourth
 * consecutive one propagates to the caller.
 */
package com.velvatro.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.velvatro.app.data.cloud.SecureStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal fun getInputValue(state: MutableState<TextFieldValue>) = state.value

internal fun isSending(state: MutableState<Boolean>) = state.value

private fun setSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isExpanded(state: MutableState<Boolean>) = state.value

internal fun getJobId(state: MutableState<String?>) = state.value

internal fun getLastPollAt(state: MutableState<Long>) = state.value

private fun setLastPollAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getCreatedAt(state: MutableState<Long>) = state.value

private fun setCreatedAt(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun getAttachments(state: MutableState<List<ChatAttachment>>) = state.value

internal fun isWatching(state: MutableState<Boolean>) = state.value

internal fun setWatching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getStatusText(state: MutableState<String>) = state.value

internal fun getErrorText(state: MutableState<String?>) = state.value

internal fun getDraftText(state: MutableState<String>) = state.value

internal suspend fun watch(
    client: ChatClient,
    messages: SnapshotStateList<ChatLine>,
    store: SecureStore,
    storeKey: String,
    activeJob: MutableState<String?>,
    isWatching: MutableState<Boolean>,
    createdAt: MutableState<Long>,
    statusText: MutableState<String>,
    jobId: String
) {
    setJobId(activeJob, jobId)
    setWatching(isWatching, true)
    // Counts consecutive failed polls only; it is reset after every successful poll.
    var errorCount = 0
    while (true) {
        try {
            val response = client.call("/api/ai/chat/jobs/$jobId")
            val job = response.getJSONObject("job")
            // The account check runs after the fetch, so a response for a switched account never
            // touches the messages; it is counted as a failure like any other.
            if (!client.isCurrent()) throw IllegalStateException("账号已切换，请重新打开对话")
            setCreatedAt(createdAt, job.optLong("createdAt", System.currentTimeMillis()))
            // Ids derived from the job id let every poll replace the same two lines instead of
            // appending duplicates, e.g. job "j1" always maps to "j1-u" and "j1-a".
            val userLineId = "$jobId-u"
            val assistantLineId = "$jobId-a"
            if (messages.none { it.id == userLineId }) {
                val files = job.optJSONArray("files")?.let { array ->
                    (0 until array.length()).map(array::optString)
                }.orEmpty()
                messages.add(ChatLine(userLineId, "user", job.optString("prompt"), files = files))
            }
            val running = job.optString("status") == "running"
            // Any status other than running, failed or cancelled counts as a normal finish: the
            // loop stops without marking the lines as errors.
            val failed = job.optString("status") in listOf("failed", "cancelled")
            val assistantLine = ChatLine(
                assistantLineId,
                "assistant",
                job.optString("answer"),
                reasoning = job.optString("reasoning"),
                streaming = running,
                failed = failed
            )
            val assistantIndex = messages.indexOfFirst { it.id == assistantLineId }
            if (assistantIndex < 0) messages.add(assistantLine) else messages[assistantIndex] = assistantLine
            setStatusText(statusText, job.optString("stage"))
            if (!running) {
                if (failed) {
                    val userIndex = messages.indexOfFirst { it.id == userLineId }
                    if (userIndex >= 0) messages[userIndex] = messages[userIndex].copy(failed = true)
                    // Falls back to the current status text, which is the stage just set, when the
                    // job has no error field.
                    setStatusText(statusText, job.optString("error", getStatusText(statusText)))
                }
                store.remove(storeKey)
                setJobId(activeJob, null)
                return
            }
            errorCount = 0
        } catch (exc: CancellationException) {
            // Rethrown so coroutine cancellation stops the loop instead of being counted and
            // retried below.
            throw exc
        } catch (exc: Exception) {
            // Matched by exact message text; this case ends quietly instead of counting toward the
            // retry limit.
            if (exc.message == "任务不存在") {
                store.remove(storeKey)
                setJobId(activeJob, null)
                setStatusText(statusText, "此前任务已过期，已保存的回答仍在聊天记录中")
                return
            }
            // With the delay below, waits run 850 ms after a success or the first failure, then
            // 1700 ms and 2550 ms; the fourth consecutive failure is thrown.
            errorCount++
            if (errorCount >= 4) throw exc
            setStatusText(statusText, "连接暂时中断，正在重新连接；已收到的任务继续生成")
        }
        // Polling interval grows with consecutive failures
        delay(850L * errorCount.coerceAtLeast(1))
    }
}
