/*
 * Suspend action that deletes one class by id, reloads users and classes, and reports the
 * unassignedUsers count from the delete response.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudClass
import org.json.JSONArray

internal class DeleteClassAction(
    private val cls: CloudClass,
    private val token: String,
    private val users: MutableState<JSONArray>,
    private val classes: MutableState<List<CloudClass>>
) : suspend () -> String {
    override suspend fun invoke(): String {
        // The request body is left at its default value
        val result = CloudApi.call("/api/admin/classes/${cls.id}", "DELETE", token = token)
        loadUsers(token, users, classes)
        // optInt yields 0 if the field is missing or not numeric.
        return "班级课表已删除，${result.optInt("unassignedUsers")} 个用户需要重新选择"
    }

}
