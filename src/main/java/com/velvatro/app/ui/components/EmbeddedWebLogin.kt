/*
 * Signs in to the cloud, attaches the account snapshot to local sync and stores the session, then
 * reports the outcome to the web page and, after a pause, fires the login callback.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun bridgeLogin(username: String, password: String, remember: Boolean, context: Context, session: CloudSession, id: String, alive: MutableState<Boolean>, web: MutableState<WebView?>, onLogin: State<(() -> Unit)?>) {
    try {
        val token = CloudApi.login(username.trim(), password, remember)
        // Checked after the network call so that a screen closed meanwhile neither syncs nor saves
        // a session.
        if (!alive.value) return
        val snapshot = CloudApi.snapshot(token)
        CloudSync(context).attach(snapshot)
        session.save(username.trim(), token, snapshot.getJSONObject("user").getString("id"))
        result(alive, web, id, JSONObject().put("ok", true), null)
        // The 900 ms pause lets the page show success before onLogin moves away.
        delay(900)
        if (alive.value) onLogin.value?.invoke()
    } catch (e: CancellationException) { throw e } catch (error: Exception) {
        // Cancellation is rethrown above, so only real failures reach the page, with their message
        // or a fixed fallback.
        result(alive, web, id, null, error.message ?: "登录失败")
    }
}
