/*
 * Merges a server account snapshot into local state. When the stored owner differs, it archives
 * the old owner's data and schedule under per-owner keys, clears the tables and reloads anything
 * archived earlier for the new user. It then reconciles the personal schedule through revision and
 * dirty markers, and stores the role. It returns the private-data restore result, or null when the
 * snapshot has none.
 */
package com.velvatro.app.data.cloud

import androidx.room.withTransaction
import com.velvatro.app.util.PeriodClock
import org.json.JSONObject

/** Applies an account snapshot, archiving the previous owner's local data when the account changes. */
internal class AttachRestore(private val snapshot: JSONObject, private val sync: CloudSync) {
    suspend fun run(): Int? {
        val uid = snapshot.getJSONObject("user").getString("id")
        val owner = sync.owner()
        // A blank owner means there was no previous account, so nothing is archived or cleared.
        if (owner.isNotBlank() && owner != uid) {
            sync.store.put("archive-$owner", sync.exportUnlocked().toString())
            sync.store.put("schedule-$owner", sync.scheduleJson().toString())
            sync.app.database.withTransaction {
                sync.app.database.noteDao().clearAll()
                sync.app.database.courseDao().clearAll()
                sync.app.database.scheduleMetaDao().clearAll()
            }
            PeriodClock.restore(sync.context, JSONObject())
            sync.store.put("fingerprint", "")
        }
        sync.store.put("owner", uid)
        // This is also true on first attach with a blank owner, so archives saved for uid load
        // then too.
        if (owner != uid) {
            sync.store.get("schedule-$uid")?.let { sync.restoreScheduleUnlocked(JSONObject(it)) }
            sync.store.get("archive-$uid")?.let { sync.restoreUnlocked(JSONObject(it)) }
        }
        val personal = snapshot.optJSONObject("personalSchedule")
        if (personal == null) {
            if (owner != uid && sync.repo.getAllCourses().isEmpty())
                snapshot.optJSONObject("selectedClass")?.optJSONObject("schedule")?.let { sync.repo.importSchedule(it.toString(), true, true) }
        } else {
            val hadRevision = sync.store.get("schedule-revision-$uid") != null
            val hasLocal = sync.repo.getAllCourses().isNotEmpty()
            if (personal.optString("source") == "personal") {
                if (owner == uid && !hadRevision && hasLocal) sync.markDirtyUnlocked()
                // The server copy applies only with no pending upload and, for the same owner, a
                // differing stored revision. For example, stored 5 and server 5 skips the apply.
                // The mark on the line above therefore protects local courses.
                if (sync.store.get("schedule-dirty-$uid") == null && !(owner == uid && hadRevision && sync.store.get("schedule-revision-$uid") == personal.optLong("revision").toString())) {
                    val applied = sync.restoreScheduleUnlocked(personal.getJSONObject("schedule"), true)
                    // The revision is recorded only when the restore reports success, so a refused
                    // apply leaves the old revision.
                    if (applied) sync.store.put("schedule-revision-$uid", personal.optLong("revision").toString())
                }
            } else {
                // Non-personal server slot: only seed from it when switching to an
                // account without local courses; otherwise keep local data and
                // mark it for upload.
                if (owner != uid && !hasLocal)
                    personal.optJSONObject("schedule")?.let { sync.restoreScheduleUnlocked(it) }
                // Without a stored revision, or with a pending change, local data is queued for
                // upload. Storing 0 stops later attaches from repeating this first-time mark.
                if (!hadRevision || sync.store.get("schedule-dirty-$uid") != null) sync.markDirtyUnlocked()
                if (!hadRevision) sync.store.put("schedule-revision-$uid", "0")
            }
        }
        sync.store.put("role", snapshot.getJSONObject("user").optString("role", "user"))
        val private = snapshot.optJSONObject("privateData") ?: return null
        return sync.restoreUnlocked(private)
    }
}
