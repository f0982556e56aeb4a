/*
 * Passes the current LaTeX text to copyText with the label "LaTeX", then sets a confirmation
 * message in status.
 */
package com.velvatro.app.ui.math

import android.content.Context
import androidx.compose.runtime.MutableState

private class CopyLatexAction(
    private val context: Context,
    private val latex: MutableState<String>,
    private val status: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        copyText(context, "LaTeX", latex.value)
        status.value = "LaTeX 已复制"
    }
}
