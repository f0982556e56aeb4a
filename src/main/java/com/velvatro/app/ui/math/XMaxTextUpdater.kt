/*
 * Writes each edited x-maximum string into the shared xMaxText state.
 */
package com.velvatro.app.ui.math

import androidx.compose.runtime.MutableState

private class XMaxTextUpdater(
    private val xMaxText: MutableState<String>
) : ((String) -> Unit) {
    override fun invoke(text: String) {
        xMaxText.value = text
    }
}
