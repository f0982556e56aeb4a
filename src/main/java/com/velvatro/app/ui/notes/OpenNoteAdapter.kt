/*
 * Wraps another (Long) -> Unit callback and forwards each note id to it unchanged.
 */
package com.velvatro.app.ui.notes

internal class OpenNoteAdapter(
    private val onOpenNote: (Long) -> Unit,
) : (Long) -> Unit {
override fun invoke(noteId: Long) {
        onOpenNote(noteId)
    }
}
