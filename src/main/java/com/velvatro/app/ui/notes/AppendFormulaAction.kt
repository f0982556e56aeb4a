/*
 * Toolbar action that appends a new line with empty inline-math delimiters, two spaces apart.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class AppendFormulaAction(
    private val contentState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        contentState.value += "\n\\(  \\)"
    }
}
