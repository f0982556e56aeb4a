/*
 * Suspend action that reloads users and classes through loadUsers, then reports the refresh.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudClass
import org.json.JSONArray

private class RefreshUsersAction(
    private val token: String,
    private val users: MutableState<JSONArray>,
    private val classes: MutableState<List<CloudClass>>
) : suspend () -> String {
    override suspend fun invoke(): String {
        // A thrown error propagates, so no message is returned.
        loadUsers(token, users, classes)
        return "列表已更新"
    }

}
