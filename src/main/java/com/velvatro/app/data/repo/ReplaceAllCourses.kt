/*
 * Replaces every stored course with the updated list followed by the retained list.
 */
package com.velvatro.app.data.repo

import com.velvatro.app.data.model.CourseEntity

suspend fun ScheduleRepository.applyImportChanges(updated: List<CourseEntity>, retained: List<CourseEntity>) {
    courseDao.clearAll()
    courseDao.insertAll(updated + retained)
}
