/*
 * Writes each edited MathML string into the shared mathMl state.
 */
package com.velvatro.app.ui.math

import androidx.compose.runtime.MutableState

private class MathMlTextUpdater(
    private val mathMl: MutableState<String>
) : ((String) -> Unit) {
    override fun invoke(text: String) {
        mathMl.value = text
    }
}
