/*
 * Supplies the id string of the message at a list position, usable as a lazy-list key.
 */
package com.velvatro.app.ui.community

import org.json.JSONArray

private class ChatMessageIdAt(
    private val messages: JSONArray,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = messages.getJSONObject(index).optString("id")

}
