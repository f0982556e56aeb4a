/*
 * Content field change handler that stores the new text and clears the saved flag, which stays
 * false until a save sets it again.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class OnContentChange(
    private val contentState: MutableState<String>,
    private val savedState: MutableState<Boolean>
) : (String) -> Unit {

    override fun invoke(it: String) {
        contentState.value = it
        savedState.value = false
    }
}
