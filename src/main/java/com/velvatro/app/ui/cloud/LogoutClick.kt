/*
 * Confirm handler for logout. It closes the confirmation flag first, then launches logoutWithSync
 * in the given scope so the click returns at once.
 */
package com.velvatro.app.ui.cloud

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutClick(
    private val scope: CoroutineScope,
    private val logoutConfirm: MutableState<Boolean>,
    private val context: Context,
    private val token: String,
    private val onLogout: () -> Unit,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        logoutConfirm.value = false
        scope.launch {
            logoutWithSync(context, token, onLogout, busy)
        }
    }
}
