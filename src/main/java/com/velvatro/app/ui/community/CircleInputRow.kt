/*
 * Renders the chat composer row for a circle room and sends its content through the shared chat
 * client. The caller owns every state holder: the row reads draft, room, peer and attachments, and
 * writes messages, notice, sending and attachments back. Clicking send clears the draft, sets
 * sending, then runs the network call on the IO dispatcher inside the supplied scope. Success
 * replaces the message list and drops the attachments, while failure restores the draft and shows
 * a notice. The sending flag disables both buttons, so this row starts no second send while one is
 * running.
 */
package com.velvatro.app.ui.community

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.velvatro.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Holds no state of its own; every MutableState is shared with the caller, so writes made here
 * recompose whatever else reads them.
 */
private class CircleInputRow(
    private val sending: MutableState<Boolean>,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val draft: MutableState<String>,
    private val room: MutableState<String>,
    private val peerId: MutableState<String>,
    private val attachments: MutableState<List<CircleAttachment>>,
    private val token: String,
    private val scope: CoroutineScope,
    private val connection: CircleChatClient,
    private val messages: MutableState<JSONArray>,
    private val notice: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
            Row(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The picker is launched with a wildcard MIME filter and is disabled while a send
                // runs, so no new pick starts mid-request.
                IconButton(onClick = { picker.launch("*/*") }, enabled = !sending.value) {
                    Icon(
                        painter = painterResource(R.drawable.ic_tool_attach),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("发给${room.value.roomLabel()}...") },
                    maxLines = 4,
                )
                // A private message needs a recipient, and there must be text or an attachment to send.
                val canSend = !sending.value &&
                    (room.value != "private" || peerId.value.isNotBlank()) &&
                    (draft.value.isNotBlank() || attachments.value.isNotEmpty())
                // The trimmed text is captured before the draft is cleared, so the coroutine sends
                // that copy and can put it back if the send fails.
                FilledIconButton(
                    onClick = {
                        val content = draft.value.trim()
                        draft.value = ""
                        sending.value = true
                        notice.value = null
                        scope.launch {
                            try {
                                // Room, peerId and attachments are read here, when the coroutine
                                // runs rather than at click time; a blank peer is passed as null,
                                // so public rooms carry no recipient.
                                val next = withContext(Dispatchers.IO) {
                                    connection.sendMessage(
                                        token = token,
                                        serverId = CircleServers.current.id,
                                        room = room.value,
                                        content = content,
                                        to = peerId.value.takeIf { it.isNotBlank() },
                                        attachments = attachments.value,
                                    )
                                }
                                // The client returns the whole message list, which replaces the
                                // old one instead of being appended to it; attachments are cleared
                                // only after success, so a failed send keeps them for a retry.
                                messages.value = next
                                attachments.value = emptyList()
                            } catch (error: Exception) {
                                draft.value = content
                                // One specific disconnect message is turned into advice to go back
                                // and retry; any other error shows its own message, or a generic
                                // failure text when it has none.
                                notice.value = if (error.message == "Gateway 已断开")
                                    "聊天连接已断开，请返回后重试"
                                else
                                    error.message ?: "发送失败"
                            } finally {
                                // Runs on success and failure alike, re-enabling both buttons.
                                sending.value = false
                            }
                        }
                    },
                    enabled = canSend,
                ) {
                    if (sending.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(
                            painter = painterResource(R.drawable.ic_nav_send),
                            contentDescription = "发送",
                            modifier = Modifier.size(22.dp),
                        )
                    }
                }
            }
    }
}
