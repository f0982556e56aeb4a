/*
 * Turns the schedule metadata and every course into one JSON object and writes it as UTF-8 to the
 * timetable archive file. The meta object always carries every key, with defaults used when meta
 * is null. Courses become an array in list order, and each course keeps its id and all of its
 * fields.
 */
package com.velvatro.app.data.repo

import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.util.PrivateFiles

import org.json.JSONArray
import org.json.JSONObject

/**
 * 把课表的全部状态(meta + courses)以 JSON 写入应用私有目录。
 * meta 缺失时各字段写空串,totalWeeks 写 18,currentWeekOverride 写 JSON null。
 */
internal suspend fun ScheduleRepository.saveTimetableArchive(
  meta: ScheduleMetaEntity?,
  courses: List<CourseEntity>,
) {
  // Using JSONObject.NULL rather than a Kotlin null keeps the currentWeekOverride key in the
  // output, because org.json drops a key when it is given a null value.
  val root = JSONObject()
    .put(
      "meta",
      JSONObject()
        .put("semester", meta?.semester ?: "")
        .put("className", meta?.className ?: "")
        .put("major", meta?.major ?: "")
        .put("schoolName", meta?.schoolName ?: "")
        .put("startDate", meta?.startDate ?: "")
        .put("endDate", meta?.endDate ?: "")
        .put("totalWeeks", meta?.totalWeeks ?: 18)
        .put("sourceFormat", meta?.sourceFormat ?: "")
        .put("otherCourses", meta?.otherCourses ?: "")
        .put("currentWeekOverride", meta?.currentWeekOverride ?: JSONObject.NULL),
    )
  val array = JSONArray()
  // Each course becomes one JSON object in the list's order, so an empty list gives an empty
  // array.
  courses.forEach { c ->
    array.put(
      JSONObject()
        .put("id", c.id)
        .put("name", c.name)
        .put("teacher", c.teacher)
        .put("location", c.location)
        .put("classes", c.classes)
        .put("dayOfWeek", c.dayOfWeek)
        .put("startPeriod", c.startPeriod)
        .put("endPeriod", c.endPeriod)
        .put("weeksCsv", c.weeksCsv)
        .put("weeksSpec", c.weeksSpec)
        .put("semester", c.semester)
        .put("enabled", c.enabled)
        .put("colorArgb", c.colorArgb)
        .put("sortKey", c.sortKey)
        .put("createdAt", c.createdAt),
    )
  }
  root.put("courses", array)
  PrivateFiles.write(timetableArchiveFile(), root.toString().toByteArray(Charsets.UTF_8))
}
