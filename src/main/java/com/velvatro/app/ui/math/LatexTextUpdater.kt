/*
 * Writes each edited LaTeX string into the shared latex state.
 */
package com.velvatro.app.ui.math

import androidx.compose.runtime.MutableState

private class LatexTextUpdater(
    private val latex: MutableState<String>
) : ((String) -> Unit) {
    override fun invoke(text: String) {
        latex.value = text
    }
}
