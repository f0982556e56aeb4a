/*
 * Saves the formula source as a local note through vm.saveNote and then reports success in status.
 * The expressions and the initial range are fixed when the action is built. The LaTeX and MathML
 * are read from their states when the action runs, so the note holds the latest edits.
 */
package com.velvatro.app.ui.math

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.velvatro.app.ui.AppViewModel

private class SaveFormulaAction(
    private val vm: AppViewModel,
    private val expressions: List<String>,
    private val initialMin: Double,
    private val initialMax: Double,
    private val latex: MutableState<String>,
    private val mathMl: MutableState<String>,
    private val status: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        vm.saveNote(
            0L,
            0L,
            "数学公式",
            buildString {
                appendLine("函数：")
                appendLine(expressions.joinToString("\n"))
                appendLine("初始范围：[$initialMin, $initialMax]")
                appendLine()
                appendLine("LaTeX：")
                appendLine(latex.value)
                appendLine()
                appendLine("MathML：")
                // append rather than appendLine, so the note body ends without a trailing newline.
                append(mathMl.value)
            },
            emptyList()
        )
        status.value = "公式源码已保存到本地笔记"
    }
}

/** Saves the formula note through SaveFormulaAction and returns the status message it sets. */
internal fun AppViewModel.saveMathLab(expressions: List<String>, min: Double, max: Double, latex: String, mathMl: String): String =
    mutableStateOf("").also { SaveFormulaAction(this, expressions, min, max, mutableStateOf(latex), mutableStateOf(mathMl), it)() }.value
