/*
 * Suspend action that refreshes the shared users and classes state through loadUsers, then reports
 * success.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudClass
import org.json.JSONArray

private class VerifyAdminAction(
    private val token: String,
    private val users: MutableState<JSONArray>,
    private val classes: MutableState<List<CloudClass>>
) : suspend () -> String {
    override suspend fun invoke(): String {
        loadUsers(token, users, classes)
        // Reached only if loadUsers returned without throwing.
        return "管理员权限已由服务器验证"
    }

}
