/*
 * Click action that passes this row's note id to the delete callback.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

internal class DeleteNoteAction(
    private val onDelete: (Long) -> Unit,
    private val note: NoteEntity
) : () -> Unit {

    override fun invoke() {
        onDelete(note.id)
    }
}
