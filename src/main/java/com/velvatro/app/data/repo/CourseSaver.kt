/*
 * Upserts one course: a nonzero id means update, and a zero id means insert.
 */
package com.velvatro.app.data.repo

import com.velvatro.app.data.model.CourseEntity

/** 保存单个课程（新增或编辑），返回 id，并通知课表已变更。 */
internal suspend fun ScheduleRepository.saveCourseRow(course: CourseEntity): Long {
  val id = if (course.id != 0L) {
    courseDao.update(course)
    course.id
  } else {
    // On a zero id, the insert's returned value becomes the id that is notified and returned.
    courseDao.insert(course)
  }
  notifyScheduleChanged(courseId = id)
  return id
}
