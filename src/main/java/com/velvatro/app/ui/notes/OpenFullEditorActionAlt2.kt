/*
 * Click action that opens the full editor with the held note's id, doing nothing if the note is
 * null.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

private class OpenFullEditorActionAlt2(
    private val note: NoteEntity?,
    private val onOpenFullEditor: (Long) -> Unit
) : () -> Unit {

    override fun invoke() {
        if (note != null) {
            onOpenFullEditor(note.id)
        }
    }
}
