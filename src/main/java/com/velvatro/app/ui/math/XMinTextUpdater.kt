/*
 * Writes each edited x-minimum string into the shared xMinText state.
 */
package com.velvatro.app.ui.math

import androidx.compose.runtime.MutableState

private class XMinTextUpdater(
    private val xMinText: MutableState<String>
) : ((String) -> Unit) {
    override fun invoke(text: String) {
        xMinText.value = text
    }
}
