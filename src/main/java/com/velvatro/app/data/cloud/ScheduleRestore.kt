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
    app: CloudSync,
    m: JSONObject,
    byRemote: Map<String, Long>,
    oldByKey: Map<String, CourseEntity>,
    kept: MutableSet<Long>,
    nextIds: JSONObject,
    old: List<CourseEntity>,
    retired: JSONObject,
) {
    for (i1 in 0 until entries.length()) {
        val e = entries.getJSONObject(i1)
        val colorHex = e.optString("color").removePrefix("#")
        // A colour that cannot be parsed, including a blank one, falls back to the default value.
        val rgb = runCatching { colorHex.toLong(16).toInt() }.getOrDefault(0xFFB8A4FF.toInt())
        // Six digits carry no alpha, so full opacity is added: "#3366CC" becomes 0xFF3366CC. Eight
        // digits keep their own alpha.
        val colorArgb = if (colorHex.length == 6) rgb or 0xFF000000.toInt() else rgb
        val weeks = e.optJSONArray("weeks") ?: JSONArray()
        var c = CourseEntity(
            name = e.optString("name"),
            teacher = e.optString("teacher"),
            location = e.optString("location"),
            classes = e.optString("classes"),
            dayOfWeek = e.optInt("dayOfWeek", 1),
            startPeriod = e.optInt("startPeriod", 1),
            endPeriod = e.optInt("endPeriod", 2),
            weeksCsv = (0 until weeks.length()).joinToString(",") { weeks.getInt(it).toString() },
            weeksSpec = e.optString("weeksSpec"),
            colorArgb = colorArgb,
            enabled = e.optBoolean("enabled", true),
            semester = m.optString("semester"),
            sortKey = e.optInt("sortKey", i1),
        )
        var rid = e.optString("id")
        // A blank id becomes "remote-N" from the entry's position, so the third entry gets
        // "remote-3".
        if (rid.isBlank()) rid = "remote-${i1 + 1}"
        // Match by remote id first; fall back to the content identity. Either way
        // the old course must not be claimed yet; map remote -> local.
        val matchOld = byRemote[rid]?.let { buddyId -> old.find { it.id == buddyId } }?.takeIf { it.id !in kept }
            ?: oldByKey[identity(c)]?.takeIf { it.id !in kept }
        // The course keeps its local id and creation time.
        if (matchOld != null) c = c.copy(id = matchOld.id, createdAt = matchOld.createdAt)
        val localId = app.app.database.courseDao().insert(c)
        kept.add(localId)
        // The key is the local id as a string, and the value is the remote id.
        nextIds.put(localId.toString(), rid)
    }
    // Reconcile after the insert loop so we know which old courses the
    // notes attach to (delete a course with no notes, tombstone a course
    // with notes to not orphan them).
    val noteCourseIds = app.app.database.noteDao().getAll().map { it.courseId }.toSet()
    for (old1 in old) {
        // Courses that matched an entry are already current.
        if (old1.id in kept) continue
        if (old1.id in noteCourseIds) {
            app.app.database.courseDao().update(old1.copy(enabled = false))
            retired.put(old1.id.toString(), true)
        } else {
            app.app.database.courseDao().deleteById(old1.id)
        }
    }
    val meta = ScheduleMetaEntity(
        semester = m.optString("semester"),
        className = m.optString("className"),
        major = m.optString("major"),
        startDate = m.optString("startDate"),
        endDate = m.optString("endDate"),
        totalWeeks = m.optInt("totalWeeks", 18),
        otherCourses = m.optString("otherCourses"),
        sourceFormat = m.optString("sourceFormat"),
        currentWeekOverride = if (m.isNull("currentWeekOverride")) null
        else m.optInt("currentWeekOverride").takeIf { it > 0 },
        schoolName = m.optString("schoolName"),
    )
    app.app.database.scheduleMetaDao().upsert(meta)
}
