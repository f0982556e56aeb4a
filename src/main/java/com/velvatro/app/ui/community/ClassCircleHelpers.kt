/*
 * The small accessors and helpers the class circle classes call next to ClassCircleScreen: reads and
 * writes of the screen's state holders, the reload of one room, the composer row's send and the
 * label of a room.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal fun getRoom(state: MutableState<String>) = state.value
internal fun getPeerId(state: MutableState<String>) = state.value
internal fun getDraft(state: MutableState<String>) = state.value
internal fun setDraft(state: MutableState<String>, value: String) { state.value = value }
internal fun getSending(state: MutableState<Boolean>) = state.value
internal fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getMessages(state: MutableState<JSONArray>) = state.value
internal fun setMessages(state: MutableState<JSONArray>, value: JSONArray) { state.value = value }
internal fun getAttachments(state: MutableState<List<CircleAttachment>>) = state.value
internal fun setAttachments(state: MutableState<List<CircleAttachment>>, value: List<CircleAttachment>) { state.value = value }
internal fun setNotice(state: MutableState<String>, value: String) { state.value = value }

internal fun attachmentFileName(name: String, mime: String) = name.attachmentFileName(mime)

/** The server the circle talks to: the app's one cloud server. */
internal data class CircleServer(val id: String)

internal object CircleServers {
    val current = CircleServer("cloud")
}

/** The room's name as the composer's placeholder shows it. */
internal fun String.roomLabel() = when (this) {
    "wall" -> "校园墙"
    "private" -> "私信"
    else -> "班级圈"
}

/**
 * Posts one message to a room (or, with a recipient, as a private message) through the client,
 * which carries its own token, and returns the conversation the server answers with.
 */
internal suspend fun CircleChatClient.sendMessage(
    token: String,
    serverId: String,
    room: String,
    content: String,
    to: String?,
    attachments: List<CircleAttachment>,
): JSONArray {
    // A token or server other than this client's means the session it was opened on is gone.
    check(token == this.token && serverId == CircleServers.current.id && isCurrent()) { "Gateway 已断开" }
    val body = JSONObject().put("content", content).put("attachments", attachmentsJson(attachments))
    val path = if (room == "private") {
        body.put("toId", to.orEmpty())
        "/api/class-circle/messages"
    } else {
        "/api/class-circle/rooms/$room/messages"
    }
    return call(path, "POST", body).optJSONArray("messages") ?: JSONArray()
}

/** ClassCircleScreen's reload for callers that hold the screen's state holders. */
internal suspend fun reload(
    token: String?,
    connection: CircleChatClient,
    room: MutableState<String>,
    peerId: MutableState<String>,
    messages: MutableState<JSONArray>,
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
    silent: Boolean = false,
) {
    if (token == null) return
    val currentRoom = room.value
    val currentPeer = peerId.value
    if (currentRoom == "private" && currentPeer.isBlank()) {
        messages.value = JSONArray()
        return
    }
    if (!silent) loading.value = true
    try {
        if (!connection.isCurrent()) return
        val path = if (currentRoom != "private") "/api/class-circle/rooms/$currentRoom/messages" else "/api/class-circle/messages?with=$currentPeer"
        val data = connection.call(path)
        if (!connection.isCurrent() || room.value != currentRoom || peerId.value != currentPeer) return
        messages.value = data.optJSONArray("messages") ?: JSONArray()
        notice.value = ""
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (!silent) notice.value = error.message ?: "聊天加载失败"
    } finally {
        loading.value = false
    }
}
