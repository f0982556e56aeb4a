/*
 * Submits a registration by verifying the emailed code, fetching the account snapshot, attaching
 * it to local sync and saving the session, then calling the success callback. Because it is a
 * zero-argument function object working on shared Compose state, the screen sees busy, status and
 * password change.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RegisterSubmitAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onRegistered: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val code: MutableState<String>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Busy is set inside the coroutine and cleared in finally, so it resets after success,
            // failure or cancellation.
            busy.value = true
            try {
                val verified = CloudApi.call(
                    "/api/auth/register/verify", "POST",
                    JSONObject().put("email", email.value.trim()).put("code", code.value)
                )
                val token = verified.getString("token")
                val snapshot = CloudApi.snapshot(token)
                CloudSync(context).attach(snapshot)
                // Attach runs before save, so if attaching throws, no session is stored.
                CloudSession(context).save(
                    username.value.trim(), token,
                    snapshot.getJSONObject("user").getString("id")
                )
                password.value = ""
                onRegistered()
            } catch (error: Exception) {
                // Cancellation must propagate instead of being shown as an error
                if (error is CancellationException) throw error
                // Any other error shows its message, or a fixed fallback when it has none, and the
                // password stays filled.
                status.value = error.message ?: "注册失败"
            } finally {
                busy.value = false
            }
        }
    }
}
