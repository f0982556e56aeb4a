/*
 * Turns a per-record content-type function into the index-based form that lazy lists expect, using
 * the list captured at construction.
 */
package com.velvatro.app.ui.run

internal class ContentTypeAt(
    private val contentType: (RunRecord) -> Any?,
    private val items: List<RunRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
