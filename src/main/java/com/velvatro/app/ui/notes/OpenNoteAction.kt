/*
 * Opens an existing note by storing its id as the selection and then setting the editor-open flag,
 * like NewNoteAction but with a non-null id.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState

internal class OpenNoteAction(
    private val selectedIdState: MutableState<Long?>,
    private val editorOpenState: MutableState<Boolean>,
) : (Long) -> Unit {
override fun invoke(noteId: Long) {
        selectedIdState.value = noteId
        editorOpenState.value = true
    }
}
