/*
 * Turns the user-confirmed imported courses into course rows, matching them by courseKey against
 * the rows stored before the call, then rewrites the schedule meta record and returns inserted and
 * skipped counts. Both branches build the same entities. They differ in whether old enabled
 * courses are switched off and matched ones switched back on, and in whether meta fields fall back
 * to the old record.
 */
package com.velvatro.app.data.repo

import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.ImportedCourse
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.ScheduleMetaEntity

/**
 * 用户确认预览后的课表导入。
 *
 * [replaceExisting]=true：保留已有课程（旧课不删），先把启用的旧课全部标为"停用"（enabled=false），
 * 再插入新课；与新课相同的旧课不重复插入，而是重新启用。
 * [replaceExisting]=false：趋势更新通道。仅新增 oldByKey 中没有的课程。
 */
internal suspend fun ScheduleRepository.importConfirmedTimetable(
    checked: List<ImportedCourse>,
    options: ImportOptions,
    source: String,
    replaceExisting: Boolean = true,
): ImportResult {
    // The snapshot is read before any setEnabled call, so its enabled values show the state before
    // this import, and the disable loop below works from them.
    val previous = courseDao.getAllOnce()
    // Only the first stored row per key is kept, so only that row can be re-enabled or cause a
    // skip.
    val oldByKey = previous.groupBy(::courseKey).mapValues { it.value.first() }
    val oldMeta = metaDao.get()

    var inserted = 0
    var skipped = 0

    if (replaceExisting) {
        // 旧课保留但停用（不删）；与导入课程相同的旧课重新启用。
        previous.filter { it.enabled }.forEach { old ->
            courseDao.setEnabled(old.id, false)
        }
        // The color index masks the sign bit off the lowercased name's hash before the modulo, so
        // it is never negative. A masked hash of 13 with an 8-entry palette picks index 5, and the
        // same name in any letter case always gets the same color.
        checked.forEachIndexed { index, course ->
            val entity = course.toCourseEntity().copy(sortKey = index)
            val existing = oldByKey[courseKey(entity)]
            // A match counts as skipped, and the old row, which may have just been disabled above,
            // is re-enabled instead of inserting a duplicate.
            if (existing != null) { skipped++; courseDao.setEnabled(existing.id, true) }
            else { courseDao.insert(entity); inserted++ }
        }
    } else {
        // ---- 趋势更新（replaceExisting=false）----
        checked.forEachIndexed { index, course ->
            val entity = course.toCourseEntity().copy(sortKey = index)
            val existing = oldByKey[courseKey(entity)]
            // Matches are skipped without touching their enabled flag.
            if (existing != null) { skipped++ } else { courseDao.insert(entity); inserted++ }
        }
    }

    // 更新课表元信息。replaceExisting 时班级、专业、学校和当前周设置不沿用旧值；
    // 趋势更新时这些字段未填则沿用旧值。
    val updatedMeta = if (replaceExisting) {
        // endDate is the day before startDate plus totalWeeks weeks; for example, 20 weeks from a
        // Monday ends on the Sunday 139 days later.
        ScheduleMetaEntity(
            semester = options.semesterId,
            className = options.className.ifBlank { "" },
            major = options.major.ifBlank { "" },
            startDate = options.startDate.toString(),
            endDate = options.startDate.plusWeeks(options.totalWeeks.toLong()).minusDays(1).toString(),
            totalWeeks = options.totalWeeks,
            sourceFormat = source,
            currentWeekOverride = null,
            schoolName = options.schoolName.ifBlank { "" },
        )
    } else {
        // 趋势更新不清空已有值，总周数取较大者
        val existingMeta = oldMeta ?: ScheduleMetaEntity()
        existingMeta.copy(
            semester = options.semesterId,
            // 未填则沿用旧值
            className = options.className.ifBlank { oldMeta?.className ?: "" },
            major = options.major.ifBlank { oldMeta?.major ?: "" },
            startDate = options.startDate.toString(),
            endDate = options.startDate.plusWeeks(maxOf(options.totalWeeks, oldMeta?.totalWeeks ?: 0).toLong()).minusDays(1).toString(),
            totalWeeks = maxOf(options.totalWeeks, oldMeta?.totalWeeks ?: 0),
            sourceFormat = source,
            currentWeekOverride = oldMeta?.currentWeekOverride,
            schoolName = options.schoolName.ifBlank { oldMeta?.schoolName ?: "" },
        )
    }
    // The upsert runs after all course writes, using either the fresh record or a copy of the old
    // one, so unlisted fields keep their values.
    metaDao.upsert(updatedMeta)
    return ImportResult(inserted, skipped)
}

/** Courses inserted and courses skipped as already stored. */
data class ImportResult(val inserted: Int, val skipped: Int)
