/*
 * Resets the code step by clearing the sent flag and the entered code.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

class ResetCodeAction(
    private val sent: MutableState<Boolean>,
    private val code: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        sent.value = false
        code.value = ""
    }
}
