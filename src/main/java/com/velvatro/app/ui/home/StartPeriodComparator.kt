/*
 * Orders courses by startPeriod ascending, earliest period first; equal starts compare as 0.
 */
package com.velvatro.app.ui.home

import com.velvatro.app.data.model.CourseEntity

class StartPeriodComparator : Comparator<CourseEntity> {
    override fun compare(a: CourseEntity, b: CourseEntity): Int =
        compareValues(a.startPeriod, b.startPeriod)
}
