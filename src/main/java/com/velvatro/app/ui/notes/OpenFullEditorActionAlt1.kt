/*
 * Click action that sends the held note's id to the full-editor callback, skipping the call when
 * the note is null.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

private class OpenFullEditorActionAlt1(
    private val note: NoteEntity?,
    private val onOpenFullEditor: (Long) -> Unit
) : () -> Unit {

    override fun invoke() {
        if (note != null) {
            onOpenFullEditor(note.id)
        }
    }
}
