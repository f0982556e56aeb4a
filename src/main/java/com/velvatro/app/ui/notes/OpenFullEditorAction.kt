/*
 * Click action that passes the held note's id to the full-editor callback and does nothing when
 * the note is null.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

private class OpenFullEditorAction(
    private val note: NoteEntity?,
    private val onOpenFullEditor: (Long) -> Unit
) : () -> Unit {

    override fun invoke() {
        if (note != null) {
            onOpenFullEditor(note.id)
        }
    }
}
