/*
 * Backs ChatClient with the stored cloud session, taking its token once at construction and
 * sending it with every CloudApi request.
 */
package com.velvatro.app.ui.chat

import android.content.Context
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import org.json.JSONObject

class CloudChatClient(context: Context) : ChatClient {
    private val session = CloudSession(context)
    override val token = session.token.orEmpty()
    override val accountId = session.userId ?: session.username.orEmpty().lowercase()
    /**
     * Compares the live session token with that stored snapshot, so it turns false once the stored
     * token changes.
     */
    override fun isCurrent() = session.token == token
    override suspend fun history() = CloudApi.chatHistory(token)
    override suspend fun call(path: String, method: String, body: JSONObject?) = CloudApi.call(path, method, body, token)
}
