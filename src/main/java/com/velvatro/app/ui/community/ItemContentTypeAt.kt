/*
 * Turns a per-item content-type function into one indexed by list position.
 */
package com.velvatro.app.ui.community

private class ItemContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
