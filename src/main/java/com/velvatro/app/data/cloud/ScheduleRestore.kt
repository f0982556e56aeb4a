/*
 * Turns each backup entry into a course, reuses a matching existing course's local id where one
 * exists, and saves it. Every saved local id goes into `kept`, and `nextIds` maps it to the
 * entry's remote id. Old courses left out of `kept` are then disabled and listed in `retired`, or
 * deleted if no note points to them. The schedule metadata is saved last. The insert loop must
 * finish before the reconciliation pass, because that pass reads `kept`.
 */
package com.velvatro.app.data.cloud

import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.ScheduleMetaEntity
import org.json.JSONArray
import org.json.JSONObject

// Restore the schedule metadata and the courses, replacing the current set so
// an old course that is not in the backup cannot linger. An old course still
// referenced by a note is tombstoned (enabled=false) and recorded in
// `retired` rather than deleted, so its notes are not orphaned.
internal suspend fun restoreSchedule(
    entries: JSONArray,
    sync: CloudSync,
    metaJson: JSONObject,
    byRemote: Map<String, Long>,
    oldByKey: Map<String, CourseEntity>,
    kept: MutableSet<Long>,
    nextIds: JSONObject,
    old: List<CourseEntity>,
    retired: JSONObject,
) {
    for (index in 0 until entries.length()) {
        val entry = entries.getJSONObject(index)
        val colorHex = entry.optString("color").removePrefix("#")
        // A colour that cannot be parsed, including a blank one, falls back to the default value.
        val rgb = runCatching { colorHex.toLong(16).toInt() }.getOrDefault(0xFFB8A4FF.toInt())
        // Six digits carry no alpha, so full opacity is added: "#3366CC" becomes 0xFF3366CC. Eight
        // digits keep their own alpha.
        val colorArgb = if (colorHex.length == 6) rgb or 0xFF000000.toInt() else rgb
        val weeks = entry.optJSONArray("weeks") ?: JSONArray()
        var course = CourseEntity(
            name = entry.optString("name"),
            teacher = entry.optString("teacher"),
            location = entry.optString("location"),
            classes = entry.optString("classes"),
            dayOfWeek = entry.optInt("dayOfWeek", 1),
            startPeriod = entry.optInt("startPeriod", 1),
            endPeriod = entry.optInt("endPeriod", 2),
            weeksCsv = (0 until weeks.length()).joinToString(",") { weeks.getInt(it).toString() },
            weeksSpec = entry.optString("weeksSpec"),
            colorArgb = colorArgb,
            enabled = entry.optBoolean("enabled", true),
            semester = metaJson.optString("semester"),
            sortKey = entry.optInt("sortKey", index),
        )
        var remoteId = entry.optString("id")
        // A blank id becomes "remote-N" from the entry's position, so the third entry gets
        // "remote-3".
        if (remoteId.isBlank()) remoteId = "remote-${index + 1}"
        // Match by remote id first; fall back to the content identity. Either way
        // the old course must not be claimed yet; map remote -> local.
        val matchOld = byRemote[remoteId]?.let { mappedId -> old.find { it.id == mappedId } }?.takeIf { it.id !in kept }
            ?: oldByKey[identity(course)]?.takeIf { it.id !in kept }
        // The course keeps its local id and creation time.
        if (matchOld != null) course = course.copy(id = matchOld.id, createdAt = matchOld.createdAt)
        val localId = sync.app.database.courseDao().insert(course)
        kept.add(localId)
        // The key is the local id as a string, and the value is the remote id.
        nextIds.put(localId.toString(), remoteId)
    }
    // Reconcile after the insert loop so we know which old courses the
    // notes attach to (delete a course with no notes, tombstone a course
    // with notes to not orphan them).
    val noteCourseIds = sync.app.database.noteDao().getAll().map { it.courseId }.toSet()
    for (oldCourse in old) {
        // Courses that matched an entry are already current.
        if (oldCourse.id in kept) continue
        if (oldCourse.id in noteCourseIds) {
            sync.app.database.courseDao().update(oldCourse.copy(enabled = false))
            retired.put(oldCourse.id.toString(), true)
        } else {
            sync.app.database.courseDao().deleteById(oldCourse.id)
        }
    }
    val meta = ScheduleMetaEntity(
        semester = metaJson.optString("semester"),
        className = metaJson.optString("className"),
        major = metaJson.optString("major"),
        startDate = metaJson.optString("startDate"),
        endDate = metaJson.optString("endDate"),
        totalWeeks = metaJson.optInt("totalWeeks", 18),
        otherCourses = metaJson.optString("otherCourses"),
        sourceFormat = metaJson.optString("sourceFormat"),
        currentWeekOverride = if (metaJson.isNull("currentWeekOverride")) null
        else metaJson.optInt("currentWeekOverride").takeIf { it > 0 },
        schoolName = metaJson.optString("schoolName"),
    )
    sync.app.database.scheduleMetaDao().upsert(meta)
}
