/*
 * Suspend action that PUTs the chosen class id for one user, then reloads that user into target
 * and classId.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import org.json.JSONObject

private class SaveUserClassAction(
    private val user: JSONObject,
    private val token: String,
    private val classId: MutableState<String>,
    private val target: MutableState<JSONObject?>
) : suspend () -> String {
    override suspend fun invoke(): String {
        CloudApi.call("/api/admin/users/${user.getString("id")}/class", "PUT", JSONObject().put("classId", classId.value), token)
        // Runs after the PUT, so the reloaded detail reflects the new class.
        loadUser(token, target, classId, user.getString("id"))
        return "班级已修改"
    }

}
