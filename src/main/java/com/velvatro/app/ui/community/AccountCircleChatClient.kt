/*
 * Adapts a cloud session to the circle chat client contract and sends every request through
 * CloudApi with the token captured at construction.
 */
package com.velvatro.app.ui.community

import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession

import org.json.JSONObject

class AccountCircleChatClient(private val session: CloudSession) : CircleChatClient {
    override val token: String? = session.token
    /**
     * A null user id or username becomes an empty string.
     */
    override val accountId: String = session.userId.orEmpty()
    override val username: String = session.username.orEmpty()
    /**
     * False once the session's token differs from the one captured.
     */
    override fun isCurrent() = session.token == token
    override suspend fun call(path: String, method: String, body: JSONObject?) = CloudApi.call(path, method, body, token)
}
