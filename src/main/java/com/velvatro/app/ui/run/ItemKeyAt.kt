/*
 * Turns a per-record key function into a lookup by index over a fixed list. An index outside the
 * list throws.
 */
package com.velvatro.app.ui.run

internal class ItemKeyAt(
    private val key: (RunRecord) -> Any?,
    private val items: List<RunRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
