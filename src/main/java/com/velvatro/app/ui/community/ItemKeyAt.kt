/*
 * Turns a per-item key function into one indexed by list position.
 */
package com.velvatro.app.ui.community

private class ItemKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
