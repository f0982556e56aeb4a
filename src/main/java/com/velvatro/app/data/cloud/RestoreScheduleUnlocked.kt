/*
 * Replaces the local course table with a remote schedule snapshot in one database transaction,
 * reusing existing rows matched by remote id or by identical fields so their local ids survive.
 * Afterwards it rewrites the local-to-remote id map, records old remote ids left unmatched,
 * restores period times and refreshes the widget.
 */
package com.velvatro.app.data.cloud

import androidx.room.withTransaction
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.util.PeriodClock
import com.velvatro.app.widget.ScheduleWidgetUpdater
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CloudSync.restoreScheduleUnlocked(skipIfDirty: Boolean, schedule: JSONObject): Boolean {
    // Returns false before any change when skipping is requested and local edits are flagged.
    if (skipIfDirty && store.get("schedule-dirty-${owner()}") != null) return false
    val owner = owner()
    val oldCourses = repo.getAllCourses()
    val idMap = JSONObject(store.get("course-ids-$owner") ?: "{}")
    // Stored keyed by local id; looked up here by the remote id it maps to.
    val localIdByRemote = idMap.keys().asSequence().associate { localId ->
        idMap.optString(localId) to localId.toLong()
    }
    val meta = schedule.optJSONObject("meta") ?: JSONObject()
    val entries = schedule.optJSONArray("entries") ?: JSONArray()
    val nextIds = JSONObject()
    val matchedLocalIds = mutableSetOf<Long>()
    val retired = JSONObject()
    // If two old courses share an identity, associateBy keeps the last one, so only that row can
    // be matched by fields.
    val oldByIdentity = oldCourses.associateBy { identity(it) }
    app.database.withTransaction {
        for (index in 0 until entries.length()) {
            val row = entries.getJSONObject(index)
            val remoteId = row.getString("id")
            val candidate = CourseEntity(
                name = row.getString("name").trim(),
                teacher = row.optString("teacher").trim(),
                location = row.optString("location").trim(),
                dayOfWeek = row.getInt("dayOfWeek"),
                startPeriod = row.getInt("startPeriod"),
                endPeriod = row.getInt("endPeriod")
            )
            // Falls back to a positive localId in the entry's meta; optLong yields 0 when it is
            // absent, which takeIf rejects.
            val previousId = localIdByRemote[remoteId]
                ?: meta.optJSONObject(remoteId)?.optLong("localId")?.takeIf { it > 0 }
            // Rows claimed by earlier entries are skipped, so two identical remote entries update
            // one row and insert another.
            val previous = oldCourses.firstOrNull { it.id == previousId && it.id !in matchedLocalIds }
                ?: oldByIdentity[identity(candidate)]?.takeIf { it.id !in matchedLocalIds }
            val localId = if (previous != null) {
                repo.updateCourse(candidate.copy(id = previous.id))
                previous.id
            } else {
                repo.insertCourse(candidate)
            }
            matchedLocalIds += localId
            nextIds.put(localId.toString(), remoteId)
        }
        // Retirement is decided by local id, so a remote id whose row was reused by another entry
        // is not retired.
        for ((remoteId, localId) in localIdByRemote) {
            if (localId !in matchedLocalIds) retired.put(remoteId, localId)
        }
        // Old rows not reused are deleted, leaving only rows for this snapshot's entries.
        oldCourses.filter { it.id !in matchedLocalIds }.forEach { repo.deleteCourse(it) }
    }
    // These writes run only after the transaction completes; if it throws, both stored maps keep
    // their old values.
    store.put("course-ids-$owner", nextIds.toString())
    store.put("retired-courses-$owner", retired.toString())
    PeriodClock.restore(context, schedule.optJSONObject("periodTimes") ?: JSONObject())
    ScheduleWidgetUpdater.requestUpdate(context)
    return true
}

/**
 * Joins the fields with the unit separator control character to form the key used for matching by
 * fields.
 */
private fun identity(course: CourseEntity) = listOf(
    course.name, course.teacher, course.dayOfWeek, course.startPeriod, course.endPeriod, course.location
).joinToString("\u001F")
