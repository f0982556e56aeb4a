/*
 * Key function that returns each note's id for keyed list items.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

internal object NoteIdKey : (NoteEntity) -> Long {

    override fun invoke(it: NoteEntity): Long = it.id
}
