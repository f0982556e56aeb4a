/*
 * Click action that passes this row's note id to the selection callback.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

internal class SelectNoteAction(
    private val onSelect: (Long) -> Unit,
    private val note: NoteEntity
) : () -> Unit {

    override fun invoke() {
        onSelect(note.id)
    }
}
