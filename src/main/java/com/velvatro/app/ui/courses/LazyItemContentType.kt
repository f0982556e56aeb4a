/*
 * Adapts a per-course content-type selector into the index-based lookup that lazy list items
 * expect.
 */
package com.velvatro.app.ui.courses

import com.velvatro.app.data.model.CourseEntity

internal class LazyItemContentType(
    private val contentType: (CourseEntity) -> Any?,
    private val items: List<CourseEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
