/*
 * Toolbar action that always appends, at the content's end, a new line starting with a heading
 * marker.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class AppendHeadingAction(
    private val contentState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        contentState.value += "\n# "
    }
}
