/*
 * Callback that only ever sets the shared register flag to true.
 */
package com.velvatro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class LegacyShowRegister(
    private val register: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        register.value = true
    }
}
