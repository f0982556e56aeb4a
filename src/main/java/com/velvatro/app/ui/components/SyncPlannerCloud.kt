/*
 * Runs a schedule sync for the captured token and reports its message to the web page, flagging a
 * conflict when the message contains the conflict wording.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun bridgeSyncPlannerCloud(
    session: CloudSession, capturedToken: String?, context: Context,
    resolution: String, id: String, alive: MutableState<Boolean>,
    web: MutableState<WebView?>
) {
    try {
        if (!alive.value || session.token != capturedToken || capturedToken.isNullOrBlank()) {
            error("登录状态已变化，请重新进入账号页")
        }
        // A blank resolution becomes null; any other value goes straight to syncSchedule.
        val message = CloudSync(context).syncSchedule(capturedToken, resolution.ifBlank { null })
        // A session changed during the sync is answered as an error.
        if (session.token != capturedToken) error("登录状态已变化，请重新进入账号页")
        // Success is posted only if the page and session are unchanged after the sync, while
        // errors are posted regardless.
        if (alive.value && session.token == capturedToken) {
            EmbeddedWeb.result(
                alive,
                web,
                id,
                JSONObject()
                    .put("message", message)
                    .put("conflict", "冲突" in message)
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        EmbeddedWeb.result(alive, web, id, error = error.message ?: "同步失败")
    }
}
