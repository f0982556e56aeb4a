/*
 * Adapts a per-note content-type function to lookup by index over a fixed list; results may be
 * null, and an index outside the list throws.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

// Maps a list index to the content type of the item at that position.
internal class ItemContentTypeAt(
    private val contentType: (NoteEntity) -> Any?,
    private val items: List<NoteEntity>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
