/*
 * Suspend action that loads one user's detail into target and classId through loadUser.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class LoadUserDetailAction(
    private val user: JSONObject,
    private val token: String,
    private val target: MutableState<JSONObject?>,
    private val classId: MutableState<String>
) : suspend () -> String {
    override suspend fun invoke(): String {
        // getString throws a JSONException when the user has no id, so nothing is loaded.
        loadUser(token, target, classId, user.getString("id"))
        return "已加载用户内容"
    }

}
