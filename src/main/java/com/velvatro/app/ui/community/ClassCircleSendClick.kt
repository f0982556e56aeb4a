/*
 * Send action for the chat composer. It snapshots the room and peer, raises the sending flag, then
 * in a coroutine builds a JSON body from the draft and attachments and posts it through
 * CircleChatClient. A returned message is appended to the shared message list. Room, peer and
 * connection are checked again after the call, so a reply that arrives after the user has moved
 * elsewhere is dropped. The sending flag is reset in finally on every path.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private class ClassCircleSendClick(
    private val token: String?,
    private val scope: CoroutineScope,
    private val room: MutableState<String>,
    private val peerId: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val connection: CircleChatClient,
    private val draft: MutableState<String>,
    private val attachments: MutableState<List<CircleAttachment>>,
    private val messages: MutableState<JSONArray>,
    private val notice: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
                    // Without a token nothing is sent, and the sending flag is left untouched.
                    if (token == null) return
                    // Room and peer are captured before launching, so the request targets what was
                    // selected at tap time and can be compared again after the call returns.
                    val sendRoomSnapshot = getRoom(room)
                    val sendPeerSnapshot = getPeerId(peerId)
                    // The flag is raised before launch and cleared only in the finally block,
                    // which also runs on the early returns below.
                    setSending(sending, true)
                    scope.launch {
                        try {
                            val payload = getDraft(draft)
                            val attachmentsSnapshot = getAttachments(attachments)
                            // The JSON body is assembled on Dispatchers.Default.
                            val body = withContext(Dispatchers.Default) {
                                JSONObject()
                                    .put("content", payload)
                                    .put("attachments", attachmentsJson(attachmentsSnapshot))
                            }
                            // If the client stopped being current while the body was built,
                            // nothing is sent and the draft and attachments stay as they are.
                            if (!connection.isCurrent()) return@launch
                            // Private messages go to one shared endpoint with the recipient in
                            // toId. Any other room, for example "wall", becomes
                            // /api/class-circle/rooms/wall/messages.
                            val path = if (sendRoomSnapshot == "private") {
                                body.put("toId", sendPeerSnapshot)
                                "/api/class-circle/messages"
                            } else {
                                "/api/class-circle/rooms/$sendRoomSnapshot/messages"
                            }
                            val data = connection.call(path, "POST", body)

                            // The user may have switched rooms or peers while the request was in flight.
                            if (!connection.isCurrent() || getRoom(room) != sendRoomSnapshot || getPeerId(peerId) != sendPeerSnapshot) {
                                return@launch
                            }

                            data.optJSONObject("message")?.let { sent ->
                                val newMessages = JSONArray(getMessages(messages).toString())
                                newMessages.put(sent)
                                setMessages(messages, newMessages)
                            }
                            // Draft and attachments are cleared even when the response carries no
                            // message object.
                            setDraft(draft, "")
                            setAttachments(attachments, emptyList())
                        } catch (error: Exception) {
                            // Any exception from building the body or from the call becomes a
                            // notice, and the draft is kept.
                            setNotice(notice, error.message ?: "发送失败")
                        } finally {
                            setSending(sending, false)
                        }
                    }
    }
}
