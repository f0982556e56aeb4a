/*
 * Submits the login form: it fetches a token, saves it with the trimmed username, clears the
 * password and notifies the caller, and shows any failure through status.
 */
package com.velvatro.app.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudException
import com.velvatro.app.data.cloud.CloudSession
import java.util.concurrent.CancellationException

/** Logs in with the entered credentials and stores the resulting session. */
suspend fun legacyLoginSubmit(context: Context, onLoggedIn: () -> Unit, username: MutableState<String>, password: MutableState<String>, status: MutableState<String>, loading: MutableState<Boolean>) {
    try {
        val token = CloudApi.login(username.value.trim(), password.value)
        // The username is trimmed again here, so the stored name matches the one that was sent.
        CloudSession(context).save(username.value.trim(), token)
        password.value = ""
        onLoggedIn()
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a login error.
        throw error
    } catch (error: Exception) {
        status.value = (error as? CloudException)?.message ?: "连接服务器失败，请检查网络后重试"
    } finally {
        loading.value = false
    }
}
