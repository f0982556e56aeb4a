/*
 * Click handler that raises the shared formula-editor flag, which FormulaEditorContent lowers
 * again on insert or close.
 */
package com.velvatro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenFormulaEditor(
    private val formulaEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        formulaEditor.value = true
    }
}
