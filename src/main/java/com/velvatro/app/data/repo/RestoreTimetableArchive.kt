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
    m: JSONObject,
) {
    // Disabling first leaves courses that are absent from the archive stored but hidden.
    previous.filter { it.enabled }.forEach { courseDao.setEnabled(it.id, false) }
    for (i in 0 until list.length()) {
        // Required keys are read with get*, which throw JSONException when missing. Optional text
        // fields use optString and fall back to an empty string.
        val j = list.getJSONObject(i)
        courseDao.insert(CourseEntity(
            id = j.getLong("id"),
            name = j.getString("name"),
            teacher = j.optString("teacher"),
            location = j.optString("location"),
            classes = j.optString("classes"),
            dayOfWeek = j.getInt("dayOfWeek"),
            startPeriod = j.getInt("startPeriod"),
            endPeriod = j.getInt("endPeriod"),
            weeksCsv = j.getString("weeksCsv"),
            weeksSpec = j.optString("weeksSpec"),
            colorArgb = j.getInt("colorArgb"),
            enabled = j.getBoolean("enabled"),
            semester = j.optString("semester"),
            sortKey = j.optInt("sortKey"),
            createdAt = j.getLong("createdAt"),
        ))
    }
    // isNull is true for both an absent key and a JSON null, so either case restores
    // currentWeekOverride as null. A missing totalWeeks defaults to 18.
    metaDao.upsert(ScheduleMetaEntity(
        semester = m.optString("semester"),
        className = m.optString("className"),
        major = m.optString("major"),
        startDate = m.optString("startDate"),
        endDate = m.optString("endDate"),
        totalWeeks = m.optInt("totalWeeks", 18),
        otherCourses = m.optString("otherCourses"),
        sourceFormat = m.optString("sourceFormat"),
        currentWeekOverride = if (m.isNull("currentWeekOverride")) null else m.getInt("currentWeekOverride"),
        schoolName = m.optString("schoolName"),
    ))
}
