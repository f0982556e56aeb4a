/*
 * Adapts a per-note key function to lookup by index over a fixed list; an index outside the list
 * throws.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.data.model.NoteEntity

// Maps a list index to the key of the item at that position.
internal class ItemKeyAt(
    private val key: (NoteEntity) -> Any,
    private val items: List<NoteEntity>
) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(items[i])
}
