/*
 * Recalls one message on the server and swaps the returned version into the local list. Private
 * messages use a message-level path, and room messages add the room key to it.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun recallMessage(
    connection: CircleChatClient,
    selectedRoom: String,
    message: JSONObject,
    selectedPeer: String,
    room: MutableState<String>,
    peerId: MutableState<String>,
    messages: MutableState<JSONArray>,
    notice: MutableState<String>,
) {
    try {
        if (!connection.isCurrent()) return
        val path = if (selectedRoom == "private") {
            "/api/class-circle/messages/${message.optString("id")}/recall"
        } else {
            "/api/class-circle/rooms/$selectedRoom/messages/${message.optString("id")}/recall"
        }
        val data = connection.call(path, "POST", JSONObject())
        // After the server replies, the result is dropped unless the connection is still current
        // and the user is on the same room and peer. This keeps a late reply from overwriting a
        // different view.
        if (!connection.isCurrent() || room.value != selectedRoom || peerId.value != selectedPeer) return
        // A fresh array is built and assigned so the state gets a new value. Every entry with a
        // matching id is replaced by the server's message.
        messages.value = JSONArray().apply {
            for (index in 0 until messages.value.length()) {
                val item = messages.value.getJSONObject(index)
                put(if (item.optString("id") == message.optString("id")) {
                    data.getJSONObject("message")
                } else {
                    item
                })
            }
        }
        notice.value = "消息已撤回"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        notice.value = error.message ?: "撤回失败"
    }
}
