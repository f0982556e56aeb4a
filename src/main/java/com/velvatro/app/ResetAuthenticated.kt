/*
 * Callback that sets the shared authenticated state to false, so Compose code reading that state
 * recomposes with the signed-out value.
 */
package com.velvatro.app

import androidx.compose.runtime.MutableState

internal class ResetAuthenticated(
    private val authenticatedDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        authenticatedDelegate.value = false
    }
}
