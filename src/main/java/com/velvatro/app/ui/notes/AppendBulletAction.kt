/*
 * Toolbar action that appends a new line starting with a bullet marker at the content's end.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class AppendBulletAction(
    private val contentState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        contentState.value += "\n- "
    }
}
