/*
 * Links the account to the currently selected class and then reloads the account data. The whole
 * step runs as a task through accountScreenRunTask with the shared busy, status and online states.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudClass
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AccountScreenSelectClassAction(
    private val token: String,
    private val selected: MutableState<String>,
    private val context: Context,
    private val snapshot: MutableState<JSONObject?>,
    private val online: MutableState<Boolean?>,
    private val classes: MutableState<List<CloudClass>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>
) : () -> Unit {
    /**
     * The block's final string becomes the task's result.
     */
    override operator fun invoke() = accountScreenRunTask(scope, busy, status, online) {
        // The selection is read when the task runs, not when this action is built. If this call
        // throws, the refresh below is skipped.
        CloudApi.selectClass(token, accountScreenSelected(selected))
        // The refresh follows the class change so that the snapshot and class list reflect the new
        // link.
        accountScreenRefresh(token, context, snapshot, online, classes, selected)
        "已更新班级关联，个人课表与笔记保留"
    }
}
