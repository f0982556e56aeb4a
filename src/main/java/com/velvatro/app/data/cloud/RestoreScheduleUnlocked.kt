/*
 * Replaces the local course table with a remote schedule snapshot in one database transaction,
 * reusing existing rows matched by remote id or by identical fields so their local ids survive.
 * Afterwards it rewrites the local-to-remote id map, records the old courses kept for their notes,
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
        restoreSchedule(entries, this@restoreScheduleUnlocked, meta, localIdByRemote, oldByIdentity, matchedLocalIds, nextIds, oldCourses, retired)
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
internal fun identity(course: CourseEntity) = listOf(
    course.name, course.teacher, course.dayOfWeek, course.startPeriod, course.endPeriod, course.location
).joinToString("\u001F")
