/*
 * Dismiss handler that closes the logout confirmation by clearing its flag.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

internal class CloseLogoutConfirm(private val logoutConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        logoutConfirm.value = false
    }
}
