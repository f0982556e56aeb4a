/*
 * Binds a Google account to the cloud token. It then reloads snapshot, classes and selection
 * through refresh, and returns a success message for display.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun bindGoogleAccount(
    context: Context,
    accountName: String,
    token: String,
    snapshot: MutableState<JSONObject?>,
    online: MutableState<Boolean?>,
    classes: MutableState<List<com.velvatro.app.data.cloud.CloudClass>>,
    selected: MutableState<String>,
): String {
    com.velvatro.app.data.cloud.CloudApi.bindGoogle(context, accountName, token)
    // Reached only when bindGoogle returns without throwing.
    refresh(token, context, snapshot, online, classes, selected)
    return "Google 账号已验证并绑定"
}
