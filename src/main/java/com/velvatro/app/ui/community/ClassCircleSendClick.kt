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
    private val roomDelegate: MutableState<String>,
    private val peerIdDelegate: MutableState<String>,
    private val sendingDelegate: MutableState<Boolean>,
    private val connection: CircleChatClient,
    private val draftDelegate: MutableState<String>,
    private val attachmentsDelegate: MutableState<List<CircleAttachment>>,
    private val messagesDelegate: MutableState<JSONArray>,
    private val noticeDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
                    // Without a token nothing is sent, and the sending flag is left untouched.
                    if (token == null) return
                    // Room and peer are captured before launching, so the request targets what was
                    // selected at tap time and can be compared again after the call returns.
                    val sendRoomSnapshot = getRoom(roomDelegate)
                    val sendPeerSnapshot = getPeerId(peerIdDelegate)
                    // The flag is raised before launch and cleared only in the finally block,
                    // which also runs on the early returns below.
                    setSending(sendingDelegate, true)
                    scope.launch {
                        try {
                            val payload = getDraft(draftDelegate)
                            val attachmentsSnapshot = getAttachments(attachmentsDelegate)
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
                            if (!connection.isCurrent() || getRoom(roomDelegate) != sendRoomSnapshot || getPeerId(peerIdDelegate) != sendPeerSnapshot) {
                                return@launch
                            }

                            data.optJSONObject("message")?.let { sent ->
                                val newMessages = JSONArray(getMessages(messagesDelegate).toString())
                                newMessages.put(sent)
                                setMessages(messagesDelegate, newMessages)
                            }
                            // Draft and attachments are cleared even when the response carries no
                            // message object.
                            setDraft(draftDelegate, "")
                            setAttachments(attachmentsDelegate, emptyList())
                        } catch (error: Exception) {
                            // Any exception from building the body or from the call becomes a
                            // notice, and the draft is kept.
                            setNotice(noticeDelegate, error.message ?: "发送失败")
                        } finally {
                            setSending(sendingDelegate, false)
                        }
                    }
    }
}
