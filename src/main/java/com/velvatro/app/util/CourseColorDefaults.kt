/*
 * The colour a new course starts with: the first palette colour no existing course uses, or, once
 * all are taken, the palette again in turn.
 */
package com.velvatro.app.util

import com.velvatro.app.data.model.CourseEntity

object CourseColorDefaults {
    fun nextColor(existing: List<CourseEntity>): Int {
        val palette = ColorUtils.palette()
        return palette.firstOrNull { color -> existing.none { it.colorArgb == color } } ?: palette[existing.size % palette.size]
    }
}
