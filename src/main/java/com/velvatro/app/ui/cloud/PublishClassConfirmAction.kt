/*
 * Confirm handler that publishes the schedule from CloudSync as a new class named by publishName.
 * It closes the dialog, then passes task the scope, busy flag and status along with a block. That
 * block posts the name and schedule, reloads users and classes, and ends with a message.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudClass
import com.velvatro.app.data.cloud.CloudSync
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

private class PublishClassConfirmAction(
    private val publishConfirm: MutableState<Boolean>,
    private val context: Context,
    private val token: String,
    private val publishName: MutableState<String>,
    private val users: MutableState<JSONArray>,
    private val classes: MutableState<List<CloudClass>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Cleared first, before the task is even launched.
        publishConfirm.value = false
        task(scope, busy, status) {
            val sync = CloudSync(context)
            val schedule = sync.scheduleJson()
            val body = JSONObject().put("name", publishName.value).put("schedule", schedule)
            CloudApi.call("/api/admin/classes", "POST", body, token)
            loadUsers(token, users, classes)
            "班级课表已发布"
        }
    }

}
