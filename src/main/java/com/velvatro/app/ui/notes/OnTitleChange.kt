/*
 * Title field change handler that stores the new text and clears the saved flag, which stays false
 * until a save sets it again.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class OnTitleChange(
    private val titleState: MutableState<String>,
    private val savedState: MutableState<Boolean>
) : (String) -> Unit {

    override fun invoke(it: String) {
        titleState.value = it
        savedState.value = false
    }
}
