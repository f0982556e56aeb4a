/*
 * Writes each new expressions string from its text field into the shared expressionsText state.
 */
package com.velvatro.app.ui.math

import androidx.compose.runtime.MutableState

private class ExpressionsTextUpdater(
    private val expressionsText: MutableState<String>
) : ((String) -> Unit) {
    override fun invoke(text: String) {
        expressionsText.value = text
    }
}
