/*
 * Restores a whole timetable from an archive. It first disables every enabled course in previous,
 * then inserts each archived course as stored, keeping its id, createdAt and raw weeksCsv. Finally
 * it upserts the archived metadata.
 */
package com.velvatro.app.data.repo

import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 从档案恢复整本课表：先停用当前所有已启用的课程，再按档案原样（保留 id、createdAt、
 * weeksCsv 原文）逐行写回课程，最后写入档案中的课表元信息。
 */
suspend fun ScheduleRepository.restoreTimetableArchive(
    previous: List<CourseEntity>,
    list: JSONArray,
    meta: JSONObject,
) {
    // Disabling first leaves courses that are absent from the archive stored but hidden.
    previous.filter { it.enabled }.forEach { courseDao.setEnabled(it.id, false) }
    for (i in 0 until list.length()) {
        // Required keys are read with get*, which throw JSONException when missing. Optional text
        // fields use optString and fall back to an empty string.
        val course = list.getJSONObject(i)
        courseDao.insert(CourseEntity(
            id = course.getLong("id"),
            name = course.getString("name"),
            teacher = course.optString("teacher"),
            location = course.optString("location"),
            classes = course.optString("classes"),
            dayOfWeek = course.getInt("dayOfWeek"),
            startPeriod = course.getInt("startPeriod"),
            endPeriod = course.getInt("endPeriod"),
            weeksCsv = course.getString("weeksCsv"),
            weeksSpec = course.optString("weeksSpec"),
            colorArgb = course.getInt("colorArgb"),
            enabled = course.getBoolean("enabled"),
            semester = course.optString("semester"),
            sortKey = course.optInt("sortKey"),
            createdAt = course.getLong("createdAt"),
        ))
    }
    // isNull is true for both an absent key and a JSON null, so either case restores
    // currentWeekOverride as null. A missing totalWeeks defaults to 18.
    metaDao.upsert(ScheduleMetaEntity(
        semester = meta.optString("semester"),
        className = meta.optString("className"),
        major = meta.optString("major"),
        startDate = meta.optString("startDate"),
        endDate = meta.optString("endDate"),
        totalWeeks = meta.optInt("totalWeeks", 18),
        otherCourses = meta.optString("otherCourses"),
        sourceFormat = meta.optString("sourceFormat"),
        currentWeekOverride = if (meta.isNull("currentWeekOverride")) null else meta.getInt("currentWeekOverride"),
        schoolName = meta.optString("schoolName"),
    ))
}
