/*
 * Click action that passes the held note's id to the full-editor callback; a null note leaves the
 * callback uncalled.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

private class OpenFullEditorActionAlt3(
    private val note: NoteEntity?,
    private val onOpenFullEditor: (Long) -> Unit
) : () -> Unit {

    override fun invoke() {
        if (note != null) {
            onOpenFullEditor(note.id)
        }
    }
}
