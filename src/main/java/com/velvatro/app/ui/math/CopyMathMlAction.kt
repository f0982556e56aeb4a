/*
 * Passes the current MathML text to copyText with the label "MathML", then sets a confirmation
 * message in status.
 */
package com.velvatro.app.ui.math

import android.content.Context
import androidx.compose.runtime.MutableState

private class CopyMathMlAction(
    private val context: Context,
    private val mathMl: MutableState<String>,
    private val status: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        copyText(context, "MathML", mathMl.value)
        status.value = "MathML 已复制"
    }
}
