/*
 * Sets the parse-error state to null, so no parse error remains recorded for the screen.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class ClearParseErrorAction(private val parseErrorState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        parseErrorState.value = null
    }
}
