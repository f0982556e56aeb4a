package com.velvatro.app.reminder

import com.velvatro.app.data.model.CourseEntity
import java.time.ZonedDateTime

/** 待调度的一次上课提醒。 */
data class CourseAlert(
  val course: CourseEntity,
  val startsAt: ZonedDateTime,
  val remindsAt: ZonedDateTime
)
