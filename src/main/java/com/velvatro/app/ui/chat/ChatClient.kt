/*
 * Abstracts the chat backend: its token and account id, a check that the session is still current,
 * history loading and generic JSON requests.
 */
package com.velvatro.app.ui.chat

import org.json.JSONArray
import org.json.JSONObject

interface ChatClient {
    val token: String
    val accountId: String
    fun isCurrent(): Boolean
    suspend fun history(): JSONArray
    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject
}
