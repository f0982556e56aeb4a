/*
 * Toolbar action that appends a new line with a fixed placeholder word between bold markers.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class AppendBoldAction(
    private val contentState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        contentState.value += "\n**重点**"
    }
}
