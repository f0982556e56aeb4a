/*
 * Click callback that launches a recall in the given scope, and does nothing when the token is
 * null. Room and peer are captured at click time and passed to recallMessage. After the server
 * replies, it compares them with the live state to drop stale results.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private data class RecallHandler(
    private val token: String?,
    private val scope: CoroutineScope,
    private val room: MutableState<String>,
    private val peerId: MutableState<String>,
    private val connection: CircleChatClient,
    private val messages: MutableState<JSONArray>,
    private val notice: MutableState<String>,
) : (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        if (token == null) return
        val selectedRoom = room.value
        val selectedPeer = peerId.value
        scope.launch { recallMessage(connection, selectedRoom, message, selectedPeer, room, peerId, messages, notice) }
    }
}
