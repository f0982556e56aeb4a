/*
 * Composable content showing FormulaView in insert-only mode, wired to write the chosen formula
 * into the shared chat input and to close the editor by clearing formulaEditor.
 */
package com.velvatro.app.ui.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class FormulaEditorContent(
    private val input: MutableState<TextFieldValue>,
    private val formulaEditor: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        FormulaView(
            Modifier.fillMaxSize(),
            editor = true,
            // Replaces the current selection with the formula and puts the cursor after it.
            onInsert = remember {
                { formula: String ->
                    val range = input.value.selection
                    // Using min and max handles backwards selections; for "abcd" with an empty
                    // selection at 2, inserting "x" gives "abxcd".
                    val next = input.value.text.replaceRange(range.min, range.max, formula)
                    input.value = TextFieldValue(
                        text = next,
                        selection = TextRange(range.min + formula.length),
                    )
                    formulaEditor.value = false
                }
            },
            onClose = remember { { formulaEditor.value = false } },
        )
    }
}
