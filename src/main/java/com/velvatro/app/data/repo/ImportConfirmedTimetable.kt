/*
 * Saves a confirmed list of imported courses, either as a new timetable or merged into the current
 * one, and returns a summary message. Input is checked and deduplicated, and a replaced timetable
 * is archived. All writes then run in one transaction, and listeners are notified after it.
 */
package com.velvatro.app.data.repo

import androidx.room.withTransaction
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.ImportedCourse
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.ScheduleMetaEntity

suspend fun ScheduleRepository.importConfirmedTimetable(
    imported: List<ImportedCourse>,
    createNew: Boolean,
    options: ImportOptions,
    source: String,
): String {
    // Duplicates are dropped by key, and the first occurrence is kept.
    val clean = imported.map { it.checked() }.distinctBy { it.key() }
    require(clean.isNotEmpty()) { "没有选择课程" }
    require(clean.all { it.semesterId == options.semesterId && it.weeks.all { w -> w <= options.totalWeeks } }) { "课程周次超出本学期，或学期不一致，请修正后重试" }

    val old = courseDao.getAll()
    val oldMeta = metaDao.get()
    // A merge needs the current semester and first-week date to match, unless no existing course
    // is enabled.
    require(createNew || old.none { it.enabled } || (oldMeta?.startDate == options.startDate.toString() && oldMeta.semester == options.semesterId)) {
        "合并需要与当前课表的学期名称和第一周日期一致。不同学期请选择新建课表。"
    }

    if (createNew && old.isNotEmpty()) {
        saveTimetableArchive(oldMeta, old)
    }

    var saved = 0
    var skipped = 0
    val oldByKey = old.associateBy { courseKey(it) }

    db.withTransaction {
        if (createNew) {
            courseDao.clearAll()
            clean.forEach { course ->
                val old = oldByKey[course.key()]
                // The note of an old course with the same key carries over to its replacement.
                courseDao.insertAll(listOf(course.toCourseEntity(old)))
                saved += 1
            }
            metaDao.upsert(ScheduleMetaEntity(
                semester = options.semesterId, startDate = options.startDate.toString(), totalWeeks = options.totalWeeks, sourceFormat = source,
                endDate = options.startDate.plusWeeks(options.totalWeeks.toLong()).minusDays(1).toString(),
                className = options.className, major = options.major, schoolName = options.schoolName,
            ))
        } else {
            clean.forEach { course ->
                if (old.any { courseKey(it) == course.key() }) {
                    skipped += 1
                } else {
                    courseDao.insertAll(listOf(course.toCourseEntity()))
                    saved += 1
                }
            }
        }
    }
    notifyScheduleChanged()
    return if (createNew) "新课表已保存：${clean.size}条；原课表已留档，笔记保留。"
    else "已合并${saved}条，跳过${skipped}条重复课程。"
}

/**
 * Fields are joined with a unit separator. Weeks are deduplicated and sorted, so weeks 3,1,1 yield
 * "1,3".
 */
internal fun courseKey(course: CourseEntity) = listOf(
    course.semester,
    course.name.trim(),
    course.teacher.trim(),
    course.location.trim(),
    course.dayOfWeek,
    course.startPeriod,
    course.endPeriod,
    course.weekList().distinct().sorted().joinToString(","),
).joinToString("\u001F")
