/*
 * Parses timetable text, merges its courses into the stored schedule, then refreshes the single
 * schedule metadata row and signals one change. In replace mode, incoming rows take over the id
 * and user settings of matching old rows. Dropped courses that still have notes survive as
 * disabled rows, and all of it is written in one Room transaction. In append mode only courses not
 * already stored are inserted. The parse result is returned in every case.
 */
package com.velvatro.app.data.repo

import androidx.room.withTransaction
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.data.parser.ScheduleParser

/**
 * 导入课表文本。replace 模式下按身份匹配旧行：新行沿用旧行的 id、颜色、启用状态与创建时间；
 * 不在新课表中但仍有笔记的旧课程以停用行的形式随新行一起在事务中写入。追加模式按完整键
 * 逐门判重，只插入尚不存在的课程。最后合并课表元信息（新值为空时沿用旧值），并通知一次变更。
 */
suspend fun ScheduleRepository.importParsedSchedule(
    raw: String,
    replace: Boolean,
    fromCloud: Boolean,
): ScheduleParser.ParseResult {
    val parsed = ScheduleParser.parseText(raw)
    // Returning here means blank or unparsable text leaves courses, metadata and listeners
    // untouched.
    if (parsed.courses.isEmpty()) return parsed
    val semester = parsed.meta.semester
    // sortKey keeps the parsed order, and every incoming row starts enabled under the parsed
    // semester.
    val incoming = parsed.courses.mapIndexed { idx, c ->
        CourseEntity(
            name = c.name,
            teacher = c.teacher,
            location = c.location,
            classes = c.classes,
            dayOfWeek = c.dayOfWeek,
            startPeriod = c.startPeriod,
            endPeriod = c.endPeriod,
            weeksCsv = c.weeks.joinToString(","),
            weeksSpec = c.weeksSpec,
            colorArgb = c.colorArgb,
            enabled = true,
            semester = semester,
            sortKey = idx,
        )
    }
    if (replace) {
        val existing = courseDao.getAll()
        // The identity key leaves out weeks, so a course whose week range changed still matches
        // its old row. If two old rows share a key, associateBy keeps the last one.
        // An old row goes to the first incoming course that matches it; later ones are new rows.
        val claimed = mutableSetOf<Long>()
        val oldByIdentity = existing.associateBy { c ->
            listOf(c.name, c.teacher, c.dayOfWeek, c.startPeriod, c.endPeriod, c.location)
                .joinToString("\u001F")
        }
        val finalRows = incoming.map { inc ->
            oldByIdentity[listOf(inc.name, inc.teacher, inc.dayOfWeek, inc.startPeriod,
                inc.endPeriod, inc.location).joinToString("\u001F")]?.takeIf { claimed.add(it.id) }?.let { old ->
                inc.copy(id = old.id, colorArgb = old.colorArgb, enabled = old.enabled, createdAt = old.createdAt)
            } ?: inc
        }
        // A matched row carries its old id, so an id of 0 marks a new course and is skipped.
        val finalIds = finalRows.mapNotNull { if (it.id != 0L) it.id else null }.toSet()
        val noted = noteDao.getAll().map { it.courseId }.toSet()
        // Old courses missing from the new list are kept only when a note references them, which
        // stops notes from being orphaned.
        val deactivated = existing.filter { it.id !in finalIds && it.id in noted }.map { it.copy(enabled = false) }
        db.withTransaction { applyImportChanges(finalRows, deactivated) }
    } else {
        val existing = courseDao.getAll()
        fun key(c: CourseEntity) = listOf(
            c.name, c.dayOfWeek, c.startPeriod, c.endPeriod, c.location, c.teacher, c.weeksCsv,
        ).joinToString("\u001F")
        val seen = existing.mapTo(mutableSetOf()) { key(it) }
        // seen.add returns false for a key already present, so duplicates within the incoming list
        // are dropped too.
        val toInsert = incoming.filter { seen.add(key(it)) }
        if (toInsert.isNotEmpty()) courseDao.insertAll(toInsert)
    }
    val prevMeta = metaDao.get()
    metaDao.upsert(
        ScheduleMetaEntity(
            id = 1,
            semester = parsed.meta.semester.ifBlank { prevMeta?.semester ?: "" },
            className = parsed.meta.className.ifBlank { prevMeta?.className ?: "" },
            schoolName = prevMeta?.schoolName ?: "",
            major = parsed.meta.major.ifBlank { prevMeta?.major ?: "" },
            startDate = parsed.meta.startDate.ifBlank { prevMeta?.startDate ?: "" },
            endDate = parsed.meta.endDate.ifBlank { prevMeta?.endDate ?: "" },
            totalWeeks = parsed.meta.totalWeeks.takeIf { it > 0 } ?: prevMeta?.totalWeeks ?: 18,
            otherCourses = parsed.meta.otherCourses.ifBlank { prevMeta?.otherCourses ?: "" },
            sourceFormat = parsed.meta.sourceFormat,
            currentWeekOverride = prevMeta?.currentWeekOverride,
            updatedAt = System.currentTimeMillis(),
        )
    )
    notifyScheduleChanged(fromCloud)
    return parsed
}
