/*
 * Renders one lazy-list row as a ChatBubble, first mapping the row position through items to an
 * index into the messages array.
 */
package com.velvatro.app.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONArray

private class ChatMessageItem(
    private val items: List<Int>,
    private val messages: JSONArray,
    private val accountId: String,
    private val username: String,
    private val room: String,
    private val token: String,
    private val onRecall: (org.json.JSONObject) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items holds message indices, so with items = [4, 7] row 1 shows message 7; the lazy item
        // scope is not used.
        val messageIndex = items[index]
        val message = messages.getJSONObject(messageIndex)
        ChatBubble(
            message = message,
            accountId = accountId,
            username = username,
            room = room,
            token = token,
            onRecall = onRecall,
        )
    }

}
