/*
 * Runs the account screen's reconnect step as a suspendable task: invoking it calls
 * accountScreenRefresh with the shared snapshot, online, class-list and selection states, then
 * returns a fixed status message.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudClass
import org.json.JSONObject

internal class AccountScreenConnectTask(
    private val token: String,
    private val context: Context,
    private val snapshot: MutableState<JSONObject?>,
    private val online: MutableState<Boolean?>,
    private val classes: MutableState<List<CloudClass>>,
    private val selected: MutableState<String>
) : suspend () -> String {
    override suspend fun invoke(): String {
        // The message is only returned after this suspending refresh completes, and an exception
        // here propagates instead.
        accountScreenRefresh(token, context, snapshot, online, classes, selected)
        return "账号已连接"
    }
}
