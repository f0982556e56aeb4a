/*
 * Save action for the note editor that trims the edited title and content. It passes them to the
 * view model with the note's ids and parsed photo list, then marks the editor as saved.
 */
package com.velvatro.app.ui.notes

import androidx.compose.runtime.MutableState
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.ui.AppViewModel

private class SaveEditedNoteAction(
    private val vm: AppViewModel,
    private val note: NoteEntity?,
    private val titleState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val savedState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // With no note, both ids fall back to 0, so a null note saves as noteId 0, courseId 0.
        val noteId = note?.id ?: 0L
        val courseId = note?.courseId ?: 0L
        val trimmedTitle = titleState.value.trim()
        val trimmedContent = contentState.value.trim()
        // A note without stored photos is treated as an empty JSON array.
        val photosJson = note?.photoFilesJson ?: "[]"
        vm.saveNote(
            noteId,
            courseId,
            trimmedTitle,
            trimmedContent,
            vm.parsePhotos(photosJson)
        )
        // Set only after saveNote returns; the title and content change handlers clear it on the
        // next edit.
        savedState.value = true
    }
}
