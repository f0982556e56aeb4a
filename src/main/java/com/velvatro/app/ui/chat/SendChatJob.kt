/*
 * Turns the composer's draft and recent chat history into a chat job request, posts it and then
 * follows the job through watch. Shared Compose state (busy, historyLoading, activeJob) blocks a second
 * send, and the draft is cleared before the network call so the screen updates at once. The job id
 * is saved in the store under taskKey before watch runs. The created flag decides whether a
 * failure rolls the user's message back or keeps it for resuming.
 */
package com.velvatro.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.velvatro.app.data.cloud.SecureStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Sends the current draft: builds the chat request, posts the job (retrying once),
// records the job id and then hands over to watch.
internal fun send(
    lines: SnapshotStateList<ChatLine>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    historyLoading: MutableState<Boolean>,
    activeJob: MutableState<String?>,
    input: MutableState<TextFieldValue>,
    attachments: MutableState<List<ChatAttachment>>,
    startedAt: MutableState<Long>,
    status: MutableState<String>,
    client: ChatClient,
    store: SecureStore,
    taskKey: String,
) {
    // Returns early while a send is busy, history loads or a job is tracked, so only one job
    // runs at a time.
    if (busy.value || historyLoading.value || activeJob.value != null) return
    // A send needs text or at least one attachment; attachments alone get a default prompt on the
    // next line.
    if (input.value.text.isBlank() && attachments.value.isEmpty()) return
    val text = input.value.text.trim().ifBlank { "请帮我分析附件" }
    val currentAttachments = attachments.value
    // Images become data URLs, e.g. mime image/png gives "data:image/png;base64,…"; other files
    // appear in the line by name only.
    val currentImages = currentAttachments.filter { it.mime.startsWith("image/") }.map { "data:${it.mime};base64,${it.data}" }
    val attachmentNames = currentAttachments.filterNot { it.mime.startsWith("image/") }.map { it.name }
    val user = ChatLine(role = "user", text = text, images = currentImages, files = attachmentNames)
    // History is read before the new line is added: at most 12 finished, non-failed, non-blank
    // lines plus the new one, so up to 13 messages.
    val history = lines.filter { !it.streaming && !it.failed && it.text.isNotBlank() }.takeLast(12) + user
    lines.add(user)
    input.value = TextFieldValue("")
    attachments.value = emptyList()
    busy.value = true
    startedAt.value = System.currentTimeMillis()
    status.value = "正在上传消息与附件…"
    scope.launch {
        // Set only once the server returns a job id; the outer catch uses it to choose between
        // rollback and resume.
        var created = false
        try {
            val messages = JSONArray().also { array ->
                history.forEachIndexed { index, line ->
                    // Only the newest message carries its images; older ones get a text marker.
                    val keepImages = index == history.lastIndex
                    array.put(
                        JSONObject().apply {
                            put("role", line.role)
                            if (line.images.isEmpty() || !keepImages) {
                                // A text-only line sends plain text; an older line that had images
                                // sends its text plus a marker instead of the images.
                                put("content", line.text + if (line.images.isNotEmpty() && !keepImages) "\n[之前发送过图片]" else "")
                            } else {
                                // The newest line with images uses multi-part content: one text
                                // part, then one image_url part per image.
                                put("content", JSONArray().apply {
                                    put(JSONObject().put("type", "text").put("text", line.text))
                                    line.images.forEach { image -> put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", image))) }
                                })
                            }
                        }
                    )
                }
            }
            // Non-image attachments travel in full in their own array, apart from the messages.
            val attachmentArray = JSONArray().also { list ->
                currentAttachments.filterNot { it.mime.startsWith("image/") }.forEach { attachment ->
                    list.put(JSONObject().put("name", attachment.name).put("mime", attachment.mime).put("data", attachment.data))
                }
            }
            // The id is made once, so the retry posts the same requestId as the first attempt.
            val requestId = UUID.randomUUID().toString()
            val jobRequest = JSONObject()
                .put("requestId", requestId)
                .put("messages", messages)
                .put("attachments", attachmentArray)
            val response = try {
                client.call("/api/ai/chat/jobs", "POST", jobRequest)
            } catch (e: CancellationException) {
                throw e
            } catch (firstError: Exception) {
                client.call("/api/ai/chat/jobs", "POST", jobRequest)
            }
            // A reply without job.id throws here, before created is set, so it is handled as a
            // failed send.
            val jobId = response.getJSONObject("job").getString("id")
            created = true
            store.put(taskKey, jobId)
            activeJob.value = jobId
            val userIndex = lines.indexOfFirst { it.id == user.id }
            // Renames the local line to "<jobId>-u", e.g. job abc gives abc-u, tying it to the
            // job.
            if (userIndex >= 0) lines[userIndex] = user.copy(id = "$jobId-u")
            watch(client, lines, store, taskKey, activeJob, busy, startedAt, status, jobId)
            // Give the draft back when the reply failed and the input is still empty.
            val finalLine = lines.lastOrNull()
            // Restores the draft only if the input is still empty, so text typed meanwhile is
            // kept.
            if (finalLine?.failed == true && input.value.text.isBlank()) {
                input.value = TextFieldValue(text)
                attachments.value = currentAttachments
            }
        } catch (error: CancellationException) {
            // Cancellation is not reported as a send failure.
            throw error
        } catch (error: Exception) {
            status.value = error.message ?: "发送失败，请重试"
            // Before creation the line is removed and the draft restored for a retry; afterwards
            // the line stays and the status points to resuming.
            if (!created) {
                lines.removeAll { it.id == user.id }
                input.value = TextFieldValue(text)
                attachments.value = currentAttachments
            } else {
                status.value = "连接中断；服务器继续生成。点击“继续接收”恢复，不会重复上传"
            }
        } finally {
            // Runs on every path, including cancellation, so the screen never stays busy.
            busy.value = false
        }
    }
}
