/*
 * Keeps class-circle chat state refreshed: one reload at the start, then a silent reload every
 * five seconds for as long as the calling coroutine lives.
 */
package com.velvatro.app.ui.community

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONArray

private suspend fun runClassCircleReloadLoop(
    token: String,
    connection: CircleChatClient,
    room: MutableState<String>,
    peerId: MutableState<String>,
    messages: MutableState<JSONArray>,
    loading: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    reload(token, connection, room, peerId, messages, loading, notice)
    delay(5_000)
    // Never exits on its own and stops only when the coroutine is cancelled.
    while (true) {
        reload(
            token = token,
            connection = connection,
            room = room,
            peerId = peerId,
            messages = messages,
            loading = loading,
            notice = notice,
            silent = true,
        )
        delay(5_000)
    }
}
