/*
 * Stores each typed password and clears the status message, so an old error vanishes on edit.
 */
package com.velvatro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class LegacyPasswordChange(
    private val password: MutableState<String>,
    private val status: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(updatedPassword: String) {
        password.value = updatedPassword
        status.value = null
    }
}
