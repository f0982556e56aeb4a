/*
 * Acts as a text-field change handler that stores the new username and clears any status message.
 */
package com.velvatro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class LegacyUsernameChange(
    private val username: MutableState<String>,
    private val status: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(updatedUsername: String) {
        username.value = updatedUsername
        status.value = null
    }
}
