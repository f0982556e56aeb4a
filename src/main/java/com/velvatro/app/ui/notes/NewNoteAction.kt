/*
 * Starts a new note by clearing the selected id to null and then setting the editor-open flag in
 * shared state.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class NewNoteAction(
    private val selectedIdState: MutableState<Long?>,
    private val editorOpenState: MutableState<Boolean>,
) : () -> Unit {
override fun invoke() {
        selectedIdState.value = null
        editorOpenState.value = true
    }
}
