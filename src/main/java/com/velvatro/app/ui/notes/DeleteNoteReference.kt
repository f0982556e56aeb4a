/*
 * Passes a note id straight to the view model's deleteNote, so deletion fits a plain (Long) ->
 * Unit callback.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.ui.AppViewModel

internal class DeleteNoteReference(
    private val viewModel: AppViewModel,
) : (Long) -> Unit {
override fun invoke(noteId: Long) {
        viewModel.deleteNote(noteId)
    }
}
