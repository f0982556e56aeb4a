/*
 * Runs one schedule sync for a signed-in token. It checks the session still holds the token, loads
 * a snapshot, checks again, then attaches the snapshot to a CloudSync before syncing.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi

internal suspend fun scheduleSyncTask(
    context: Context,
    token: String,
    onScheduleUpdated: () -> Unit,
    online: MutableState<Boolean?>,
): String {
    require(
        com.velvatro.app.data.cloud.CloudSession(context).token == token && token.isNotBlank(),
    ) { "登录状态已失效，请重新登录" }
    val snap = CloudApi.snapshot(token)
    // The signed-in account may have changed while the snapshot was loading.
    require(com.velvatro.app.data.cloud.CloudSession(context).token == token) {
        "账号已切换，请重新进入账号页"
    }
    val sync = com.velvatro.app.data.cloud.CloudSync(context)
    sync.attach(snap)
    // Throws if the snapshot lacks user or its id, so the sync never runs.
    com.velvatro.app.data.cloud.CloudSession(context).bindOwner(token, snap.getJSONObject("user").getString("id"))
    val msg = sync.syncSchedule(token)
    onScheduleUpdated()
    online.value = true
    return msg
}
