/*
 * Contract for circle chat access: identity values, a check that the login is still current, and a
 * suspending JSON request that defaults to a bodyless GET.
 */
package com.velvatro.app.ui.community

import org.json.JSONObject

interface CircleChatClient {
    val token: String?
    val accountId: String
    val username: String
    fun isCurrent(): Boolean
    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject
}
