/*
 * Keeps a signed-in account's personal schedule and notes in step with a cloud service, with all
 * bookkeeping in an encrypted SecureStore whose keys carry the owner's user id. attach binds the
 * device to an account and decides whether the cloud schedule must be applied. syncSchedule and
 * the background scheduleChanged worker compare content hashes and revision numbers to pull, push
 * or report a conflict, and backup and restore move notes and photos by stable ids. Cloud work is
 * serialised by the companion `lock`, and local schedule reads and writes take the separate
 * `scheduleLock`. The "schedule-dirty-<uid>" marker records unsynced local edits and is cleared
 * only while the marker seen at the start still matches.
 */
package com.velvatro.app.data.cloud

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.model.NoteEntity
import com.velvatro.app.planner.PlannerOfflineStore
import com.velvatro.app.util.PeriodClock
import com.velvatro.app.util.PrivateFiles
import com.velvatro.app.widget.ScheduleWidgetUpdater
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance is cheap to create; all shared state lives in the store and the companion locks,
 * so several instances see the same data.
 */
class CloudSync(internal val context: Context) {
    /**
     * The companion scheduleChanged opens a store with this same name, so both read and write the
     * same keys.
     */
    internal val store = SecureStore(context, "cloud_data_secure")
    internal val app get() = context.applicationContext as ClassNoteApp
    internal val repo get() = app.repository
    /**
     * Lowercase hex of the SHA-256 of the text's bytes, two characters per byte, so always 64
     * characters long.
     */
    private fun digest(text: String) = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Runs on the IO dispatcher while holding the shared companion lock, so attach, syncSchedule,
     * markDeleted, backup, restore and the scheduleChanged worker never run at the same time.
     */
    private suspend fun <T> ioLocked(block: suspend () -> T): T = withContext(Dispatchers.IO) { lock.withLock { block() } }
    /**
     * Identifies a course by its content rather than its row id, so a note can find its course on
     * another device; fields are joined with U+001F so a comma inside a field cannot shift the
     * boundaries.
     */
    private fun courseKey(c: CourseEntity) = listOf(
        c.semester, c.name, c.teacher, c.dayOfWeek, c.startPeriod, c.endPeriod, c.location,
    ).joinToString("\u001F")

    /**
     * With no bound account this is empty, and every per-user key then ends in a bare dash.
     */
    internal fun owner() = store.get("owner").orEmpty()

    /**
     * Ties an account snapshot to this device (AttachRestore): an owner change archives the old
     * owner's data and restores the new owner's.
     */
    suspend fun attach(snapshot: JSONObject): Int? = ioLocked { AttachRestore(snapshot, this).run() }

    /**
     * Returns 0 when the local schedule already equals the cloud one and 1 when the cloud schedule
     * differs and has been stashed as pending.
     */
    suspend fun attachExamination(data: JSONObject): Int = ioLocked {
        val uid = data.getString("userId")
        val owner = store.get("owner")
        // The first attach records the owner; a different user id makes require throw
        // IllegalArgumentException before anything is stored.
        require(owner == null || owner == uid) { "\u672c\u673a\u5df2\u52a0\u5bc6\u7ed1\u5b9a\u5176\u4ed6\u8d26\u53f7" }
        require(data.has("accountKey") && data.has("salt") && data.has("iterations")) { "\u4e91\u7aef\u52a0\u5bc6\u5143\u6570\u636e\u7f3a\u5931" }
        val examination = CloudCrypto.openExamination(context, data)
        // Every check runs before the first store write, so a failed attach leaves the store
        // unchanged.
        require(examination.getString("userId") == uid) { "\u4e91\u7aef\u5bc6\u94a5\u4e0e\u8d26\u53f7\u4e0d\u5339\u914d" }
        store.put("owner", uid)
        store.put("accountKey", data.getString("accountKey"))
        store.put("salt", data.getString("salt"))
        store.put("iterations", data.getInt("iterations").toString())
        // The pending entry is kept while the snapshot still reports setupPending.
        if (!data.optBoolean("setupPending")) store.remove("pending-examination")
        store.put("examinations-$uid", examination.toString())
        if (data.has("lastExaminationAt")) store.put("last-examination", data.optLong("lastExaminationAt").toString())
        // The snapshot may carry a ready "schedule" object or top-level meta and entries; the
        // latter are repacked into the same shape, with missing entries read as an empty array,
        // missing periodTimes as this device's own and a missing meta throwing JSONException.
        val remote = if (data.optJSONObject("schedule") != null) data.getJSONObject("schedule") else JSONObject()
            .put("meta", data.getJSONObject("meta")).put("entries", data.optJSONArray("entries") ?: JSONArray())
            .put("periodTimes", data.optJSONObject("periodTimes") ?: PeriodClock.export(context))
        val local = scheduleJson()
        // This revision becomes the base that later syncs compare against; a missing value is
        // stored as 0.
        store.put("schedule-revision-$uid", data.optLong("scheduleUpdatedAt").toString())
        // scheduleHash ignores key order and entry order, so equal content in a different order
        // counts as equal.
        return@ioLocked if (scheduleHash(local) == scheduleHash(remote)) {
            store.put("schedule-$uid", local.toString()); 0
        } else {
            store.put("pending-schedule-$uid", remote.toString())
            // The cloud copy is applied only when no local edit is marked; otherwise the local
            // schedule stays and the remote one waits under the pending key.
            if (store.get("schedule-dirty-$uid") == null) restoreScheduleUnlocked(remote, false)
            1
        }
    }

    /**
     * Builds the upload form of the local schedule under scheduleLock, giving each local course id
     * a random UUID that is kept in "course-ids" so the same course gets the same id on every
     * call.
     */
    suspend fun scheduleJson(): JSONObject = mutateSchedule {
            val meta = repo.getMeta()
            val uid = owner(); val mapping = JSONObject(store.get("course-ids-$uid") ?: "{}")
            val retired = JSONObject(store.get("retired-courses-$uid") ?: "{}")
            val entries = JSONArray()
            val courses = repo.getAllCourses()
            // Courses flagged in "retired-courses" are left out; scheduleChanged clears the flag
            // when it is called with that course's id.
            courses.filterNot { retired.optBoolean(it.id.toString()) }.forEach { course ->
                val uuid = mapping.optString(course.id.toString()).ifBlank {
                    UUID.randomUUID().toString().also { mapping.put(course.id.toString(), it) }
                }
                entries.put(JSONObject().put("id", uuid).put("name", course.name).put("teacher", course.teacher)
                    .put("location", course.location).put("classes", course.classes).put("dayOfWeek", course.dayOfWeek)
                    .put("startPeriod", course.startPeriod).put("endPeriod", course.endPeriod)
                    .put("weeks", JSONArray(course.weekList().distinct())).put("weeksSpec", course.weeksSpec)
                    .put("color", "%08X".format(course.colorArgb)).put("enabled", course.enabled).put("sortKey", course.sortKey))
            }
            // Written back every time so that newly created UUIDs survive to the next call.
            store.put("course-ids-$uid", mapping.toString())
            val metaJson = JSONObject().put("semester", meta?.semester.orEmpty()).put("className", meta?.className.orEmpty())
                .put("major", meta?.major.orEmpty()).put("schoolName", meta?.schoolName.orEmpty())
                .put("startDate", meta?.startDate.orEmpty()).put("endDate", meta?.endDate.orEmpty())
                .put("totalWeeks", meta?.totalWeeks ?: 18).put("otherCourses", meta?.otherCourses.orEmpty())
                .put("sourceFormat", meta?.sourceFormat.orEmpty())
                .put("currentWeekOverride", meta?.currentWeekOverride ?: JSONObject.NULL)
            return@mutateSchedule JSONObject().put("meta", metaJson).put("entries", entries)
                .put("periodTimes", PeriodClock.export(context))
    }

    /**
     * A fresh random marker makes any scheduleChanged worker holding an older marker see a
     * mismatch and stop.
     */
    internal fun markDirtyUnlocked() { store.put("schedule-dirty-${owner()}", UUID.randomUUID().toString()) }

    /**
     * Returns false without touching the repository when skipIfDirty is set and an edit marker
     * exists; otherwise hands the whole schedule to the restore in RestoreScheduleUnlocked.kt.
     */
    internal suspend fun restoreScheduleUnlocked(schedule: JSONObject, skipIfDirty: Boolean = false): Boolean = mutateSchedule {
        // A local edit pending since the sync started is not overwritten.
        if (skipIfDirty && store.get("schedule-dirty-${owner()}") != null) return@mutateSchedule false
        restoreScheduleUnlocked(skipIfDirty, schedule)
    }

    /**
     * Deterministic text form used for hashing: object keys sorted, array order kept, strings
     * quoted by JSONObject.quote; {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key)+":"+canonical(value.get(key)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value); null, JSONObject.NULL -> "null"; else -> value.toString()
    }
    /**
     * Entries are sorted by id before hashing, so two schedules holding the same entries in a
     * different order get the same digest; periodTimes and meta are hashed as they are.
     */
    private fun scheduleHash(value: JSONObject): String {
        // The round trip yields a separate object, so replacing "entries" here leaves the caller's
        // object untouched.
        val copy = JSONObject(value.toString())
        val entries = copy.optJSONArray("entries") ?: JSONArray()
        val items = (0 until entries.length()).map { entries.getJSONObject(it) }.sortedBy { it.optString("id") }
        copy.put("entries", JSONArray(items))
        return digest(canonical(copy))
    }

    /**
     * Returns a status message. resolution "cloud" takes the remote copy, "local" forces a push,
     * and null merges automatically.
     */
    suspend fun syncSchedule(token: String, resolution: String? = null): String = ioLocked {
        // An ordinary exception from either flush is swallowed so the schedule sync still runs;
        // cancellation and non-Exception throwables propagate.
        runCatching { AcademicClassSync.flush(context, token) }.onFailure { if (it is CancellationException || it !is Exception) throw it }
        runCatching { SchoolTimetableSync.flush(context, token) }.onFailure { if (it is CancellationException || it !is Exception) throw it }
        val uid = owner()
        val session = CloudSession(context)
        // Stops if the session's token or user no longer match the caller's token and the bound
        // owner.
        if (session.token != token || session.userId != uid) return@ioLocked "账号已切换"
        val remote = CloudApi.call("/api/me/schedule", token = token)
        // Checked again because the session can change during the network call.
        if (session.token != token) return@ioLocked "账号已切换"
        // Captured before building the local copy, so an edit made while pushing leaves a
        // different marker and is not cleared below.
        val dirty = store.get("schedule-dirty-$uid")
        val local = scheduleJson()
        val remoteRevision = remote.optLong("revision")
        // Choosing the cloud copy backs up the local schedule, applies the remote one even when an
        // edit is marked, clears the marker and adopts the remote revision.
        if (resolution == "cloud") {
            store.put("schedule-conflict-backup-$uid", local.toString())
            restoreScheduleUnlocked(remote.getJSONObject("schedule")); store.remove("schedule-dirty-$uid")
            store.put("schedule-revision-$uid", remoteRevision.toString())
            cacheAccepted(session, token, uid, remote)
            return@ioLocked "已使用云端个人课表，本机原课表已留存备份".also { scheduleStatus.value = it }
        }
        // Base is the last revision this device accepted; with none stored it is 0.
        val base = store.get("schedule-revision-$uid")?.toLongOrNull() ?: 0L
        // With no pending edit, the device pulls only when the cloud copy is personal and its
        // revision has moved; the restore is skipped if an edit arrived meanwhile.
        if (dirty == null && resolution != "local") {
            if (remote.optString("source") == "personal" && remoteRevision != base) {
                val restored = restoreScheduleUnlocked(remote.getJSONObject("schedule"), true)
                if (!restored) return@ioLocked "本机课表刚有修改，等待再次同步".also { scheduleStatus.value = it }
                store.put("schedule-revision-$uid", remoteRevision.toString()); cacheAccepted(session, token, uid, remote)
                return@ioLocked "已从云端更新个人课表".also { scheduleStatus.value = it }
            }
            cacheAccepted(session, token, uid, remote)
            return@ioLocked "个人课表与云端一致".also { scheduleStatus.value = it }
        }
        // An edit is pending or a local push is forced, but the contents already match, so only
        // the revision is adopted and nothing is uploaded.
        if (remote.optString("source") == "personal" && scheduleHash(local) == scheduleHash(remote.getJSONObject("schedule"))) {
            store.put("schedule-revision-$uid", remoteRevision.toString()); store.put("schedule-$uid", local.toString())
            if (store.get("schedule-dirty-$uid") == dirty) store.remove("schedule-dirty-$uid")
            cacheAccepted(session, token, uid, remote)
            return@ioLocked "个人课表与云端一致".also { scheduleStatus.value = it }
        }
        // Both sides changed: the remote revision moved past the base and the contents differ, so
        // nothing is written and the user must pick a side; forcing "local" skips this check.
        if (resolution != "local" && remoteRevision != base && scheduleHash(local) != scheduleHash(remote.getJSONObject("schedule"))) {
            return@ioLocked "课表有冲突：另一设备已更新，请选择保留本机或使用云端".also { scheduleStatus.value = it }
        }
        val requestId = UUID.randomUUID().toString()
        // A forced local push keeps a copy of the cloud schedule it is about to replace.
        if (resolution == "local") store.put("schedule-cloud-conflict-backup-$uid", remote.getJSONObject("schedule").toString())
        val pushed = try {
            // expectedRevision is the revision just read, tying the upload to that exact cloud
            // state.
            val request = JSONObject().put("schedule", local).put("expectedRevision", remoteRevision)
                .put("requestId", requestId)
            CloudApi.call("/api/me/schedule", "PUT", request, token)
        } catch (error: Exception) {
            // The error text is matched against the same phrase the conflict status uses, so the
            // status shows the conflict before the exception is rethrown.
            if ("另一设备" in error.message.orEmpty()) scheduleStatus.value = "课表有冲突：另一设备已更新，请选择保留本机或使用云端"
            throw error
        }
        // Results are stored only while the session token and owner are still the ones this sync
        // began with.
        if (session.token == token && owner() == uid) {
            store.put("schedule-revision-$uid", pushed.optLong("revision").toString())
            store.put("schedule-$uid", local.toString())
            // What the server returned is compared with what was sent; on a mismatch the schedule
            // is marked dirty again so a later sync retries, and the local schedule is left as it
            // is.
            if (scheduleHash(local) != scheduleHash(pushed.getJSONObject("schedule"))) {
                markDirtyUnlocked(); return@ioLocked "云端尚未完整保留课表，本机原始内容已保留，等待重试".also { scheduleStatus.value = it }
            }
            // Removed only if no newer edit replaced the marker captured at the start.
            if (store.get("schedule-dirty-$uid") == dirty) store.remove("schedule-dirty-$uid")
            cacheAccepted(session, token, uid, pushed)
            scheduleStatus.value = "个人课表已自动备份 · ${SimpleDateFormat("HH:mm", Locale.CHINA).format(Date())}"
            return@ioLocked scheduleStatus.value
        }
        return@ioLocked "账号已切换"
    }

    /**
     * The offline planner copy is replaced only when the session still matches and no local edit
     * is pending.
     */
    private fun cacheAccepted(session: CloudSession, token: String, uid: String, schedule: JSONObject) {
        if (session.token == token && session.userId == uid && store.get("schedule-dirty-$uid") == null) {
            PlannerOfflineStore.acceptedSchedule(context, schedule)
        }
    }

    /**
     * Records a tombstone for a note under its stable id, or under "<origin>-<localId>" when it
     * has none, the same form exportUnlocked gives such a note.
     */
    suspend fun markDeleted(localId: Long) = ioLocked {
        val uid = owner(); val notes = JSONObject(store.get("note-ids-$uid") ?: "{}")
        // The origin id is created on first use and kept in the store, so later calls reuse it.
        val origin = store.get("origin") ?: UUID.randomUUID().toString().also { store.put("origin", it) }
        val id = notes.optString(localId.toString()).ifBlank { "$origin-$localId" }
        val deleted = JSONObject(store.get("deleted-$uid") ?: "{}")
        // The current time is stored as updatedAt, so restoreUnlocked and backup weigh the
        // deletion against note edits by time.
        deleted.put(id, JSONObject().put("id", id).put("deleted", true).put("updatedAt", System.currentTimeMillis()))
        store.put("deleted-$uid", deleted.toString())
    }

    /**
     * Builds the upload payload: every local note with its photos re-encoded as JPEG, the
     * stable-id mapping saved, and the stored tombstones appended.
     */
    internal suspend fun exportUnlocked(): JSONObject {
        val origin = store.get("origin") ?: UUID.randomUUID().toString().also { store.put("origin", it) }
        val courses = repo.getAllCourses().associateBy { it.id }
        val mapping = JSONObject(store.get("note-ids-${owner()}") ?: "{}")
        val notes = JSONArray()
        val localNotes = app.database.noteDao().getAll()
        for (note in localNotes) {
            // A note with no mapping gets "<origin>-<id>", and that id is saved so the note keeps
            // it.
            val stable = mapping.optString(note.id.toString()).ifBlank { "$origin-${note.id}" }
            mapping.put(note.id.toString(), stable)
            val images = JSONArray()
            for (name in repo.parsePhotos(note.photoFilesJson)) {
                val file = File(repo.photoDir(), name)
                // Photo files that no longer exist are skipped without error.
                if (!file.exists()) continue
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // The cache key is built from the name, size and modification time, so any change
                // to the file misses the cache and it is encoded again.
                val key = digest("${file.name}:${file.length()}:${file.lastModified()}")
                val cached = File(context.cacheDir, "sync-images/$key.enc")
                // Reuses the bytes encoded on an earlier run and skips decoding.
                if (cached.exists()) {
                    images.put(JSONObject().put("name", name).put("data", Base64.encodeToString(PrivateFiles.read(cached), Base64.NO_WRAP)))
                    continue
                }
                // The first decode only fills in the width and height, without allocating pixels,
                // because inJustDecodeBounds is set.
                val encrypted = PrivateFiles.read(file)
                BitmapFactory.decodeByteArray(encrypted, 0, encrypted.size, bounds)
                val opts = BitmapFactory.Options().apply {
                    // The sample size is the longer side divided by 1000, at least 1: a 4000×3000
                    // image gives 4 (about 1000×750), and an 800×600 image gives 1.
                    inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 1000)
                }
                val decoded = android.graphics.BitmapFactory.decodeByteArray(encrypted, 0, encrypted.size, opts)
                // Bytes that fail to decode add no image and leave no cache file.
                if (decoded != null) {
                    val out = java.io.ByteArrayOutputStream()
                    // JPEG at quality 65; the result is cached and sent as Base64 without line
                    // breaks.
                    decoded.compress(android.graphics.Bitmap.CompressFormat.JPEG, 65, out)
                    val normalized = out.toByteArray(); decoded.recycle()
                    cached.parentFile?.mkdirs(); PrivateFiles.write(cached, normalized)
                    images.put(JSONObject().put("name", name).put("data", Base64.encodeToString(normalized, Base64.NO_WRAP)))
                }
            }
            val course = courses[note.courseId]
            // A note whose course no longer exists gets an empty courseKey and a fixed placeholder
            // course name.
            notes.put(JSONObject().put("id", stable).put("courseKey", course?.let(::courseKey) ?: "")
                .put("courseName", course?.name ?: "未归类课程")
                .put("courseId", note.courseId).put("title", note.title).put("content", note.content)
                .put("createdAt", note.createdAt).put("updatedAt", note.updatedAt).put("images", images))
        }
        store.put("note-ids-${owner()}", mapping.toString())
        val deleted = JSONObject(store.get("deleted-${owner()}") ?: "{}")
        // Tombstones go into the same array as notes, marked with "deleted", so backup uploads
        // them like any other note.
        deleted.keys().forEach { notes.put(deleted.getJSONObject(it)) }
        return JSONObject().put("notes", notes).put("chats", JSONArray())
    }

    /**
     * Uploads, one per request, each note or tombstone whose updatedAt is newer than the cloud
     * index entry; returns the number uploaded.
     */
    suspend fun backup(token: String) = ioLocked {
        // require throws IllegalArgumentException if the session's token or user changed since the
        // caller obtained the token.
        require(CloudSession(context).token == token && CloudSession(context).userId == owner()) { "账号已切换，请重新进入账号页" }
        val index = CloudApi.call("/api/me/vault/index", token = token)
        val indexed = index.getJSONArray("notes"); val remote = HashMap<String, Long>()
        for (i in 0 until indexed.length()) indexed.getJSONObject(i).let { remote[it.getString("id")] = it.optLong("updatedAt") }
        val data = exportUnlocked().getJSONArray("notes")
        var changed = 0
        for (i in 0 until data.length()) {
            val note = data.getJSONObject(i)
            // A note missing from the index compares against Long.MIN_VALUE and is uploaded; equal
            // timestamps are skipped.
            if ((remote[note.getString("id")] ?: Long.MIN_VALUE) < note.optLong("updatedAt")) {
                val payload = JSONObject().put("notes", JSONArray().put(note)).put("chats", JSONArray())
                // A payload over 8,000,000 bytes throws and stops the loop; notes sent earlier
                // stay uploaded.
                if (payload.toString().toByteArray().size > 8_000_000) throw IllegalArgumentException("单篇笔记照片过多，请拆分笔记后重试；已上传内容保留")
                CloudApi.call("/api/me/vault", "PUT", JSONObject().put("data", payload), token); changed++
            }
        }
        // Reached only when every upload succeeded, so a failed backup keeps the previous time.
        store.put("last-backup", System.currentTimeMillis().toString())
        return@ioLocked changed
    }

    suspend fun restore(data: JSONObject): Int = ioLocked { restoreUnlocked(data) }

    /**
     * Merges incoming notes: the newer updatedAt wins, tombstones delete local copies, and it
     * returns how many incoming entries were applied.
     */
    internal suspend fun restoreUnlocked(data: JSONObject): Int {
        val notes = data.optJSONArray("notes") ?: JSONArray()
        val mapping = JSONObject(store.get("note-ids-${owner()}") ?: "{}")
        // Reverse map from stable id to local row id, updated in the loop so repeated ids reach
        // the row just written.
        val localByStable = mapping.keys().asSequence().associate { key -> mapping.getString(key) to key.toLong() }.toMutableMap()
        var changed = 0
        for (i in 0 until notes.length()) {
            val incoming = notes.getJSONObject(i); val stable = incoming.optString("id"); if (stable.isBlank()) continue
            val localNote = localByStable[stable]?.let { repo.getNote(it) }
            // A local copy that is as new or newer is kept.
            if (localNote != null && localNote.updatedAt >= incoming.optLong("updatedAt")) continue
            if (incoming.optBoolean("deleted")) {
                // The tombstone deletes any local copy and is stored, so it suppresses older
                // copies of that note later.
                localNote?.let { repo.deleteNote(it.id) }
                val deleted = JSONObject(store.get("deleted-${owner()}") ?: "{}")
                deleted.put(stable, incoming); store.put("deleted-${owner()}", deleted.toString()); continue
            }
            val existingDelete = JSONObject(store.get("deleted-${owner()}") ?: "{}").optJSONObject(stable)
            // A stored tombstone at least as new as the incoming note wins over it.
            if (existingDelete != null && existingDelete.optLong("updatedAt") >= incoming.optLong("updatedAt")) continue
            val name = incoming.optString("courseName")
            val localCourses = repo.getAllCourses()
            val key = incoming.optString("courseKey")
            // The course is matched by exact courseKey first, then by name only if exactly one
            // course has it; otherwise courseId becomes 0.
            val course = localCourses.firstOrNull { key.isNotBlank() && courseKey(it) == key } ?: localCourses.singleOrNull { it.name == name }
            val photos = mutableListOf<String>()
            val incomingImages = incoming.optJSONArray("images") ?: JSONArray()
            for (p in 0 until incomingImages.length()) {
                val image = incomingImages.getJSONObject(p)
                // The file name depends only on the owner, the stable id and the image's position,
                // so applying the same note again overwrites the same files.
                val safeName = "cloud-${digest("${owner()}:$stable-$p")}.jpg"
                val bytes = Base64.decode(image.getString("data"), Base64.DEFAULT)
                // A decoded image over 2,000,000 bytes throws and stops the merge at this note.
                if (bytes.size > 2_000_000) throw IllegalArgumentException("云端图片超过限制")
                PrivateFiles.write(File(repo.photoDir(), safeName), bytes)
                photos.add(safeName)
            }
            val row = NoteEntity(
                id = localNote?.id ?: 0L,
                courseId = course?.id ?: 0L,
                title = incoming.optString("title"),
                content = incoming.optString("content"),
                photoFilesJson = JSONArray(photos).toString(),
                createdAt = incoming.optLong("createdAt", System.currentTimeMillis()),
                updatedAt = incoming.optLong("updatedAt", System.currentTimeMillis())
            )
            val rowId = app.database.noteDao().insert(row)
            // The row id returned by insert is recorded, so later restores and exports treat this
            // row as the same note.
            mapping.put(rowId.toString(), stable); localByStable[stable] = rowId; changed++
        }
        // The mapping is saved and the widget refreshed only when at least one note was applied.
        if (changed > 0) { store.put("note-ids-${owner()}", mapping.toString()); ScheduleWidgetUpdater.requestUpdate(context) }
        return changed
    }

    companion object {
        /**
         * Internal so code outside this class in the module can take the same lock as ioLocked and
         * the worker.
         */
        internal val lock = Mutex()
        /**
         * A separate lock, so code holding `lock` can still build or restore the schedule through
         * mutateSchedule.
         */
        private val scheduleLock = Mutex()
        /**
         * Suspends until scheduleLock is free, then runs the block while holding it.
         */
        suspend fun <T> mutateSchedule(fromCloud: Boolean = false, block: suspend () -> T): T = scheduleLock.withLock { block() }

        /**
         * Non-suspending variant: if the lock is held it fails at once with IllegalStateException
         * instead of waiting, and the lock is released even when the block throws.
         */
        fun mutateScheduleNow(block: () -> Unit) {
            check(scheduleLock.tryLock()) { "正在应用课表，请稍后再保存" }
            try { block() } finally { scheduleLock.unlock() }
        }
        /**
         * One process-wide status; whichever sync writes last decides what is shown.
         */
        val scheduleStatus = kotlinx.coroutines.flow.MutableStateFlow("个人课表自动备份已开启")
        /**
         * SupervisorJob keeps one failed launch from cancelling the scope for later ones.
         */
        private val worker = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + Dispatchers.IO)
        /**
         * Called after a local schedule edit: clears the course's retired flag, marks the schedule
         * dirty and starts a background push.
         */
        fun scheduleChanged(context: Context, courseId: Long? = null) {
            val application = context.applicationContext
            val store = SecureStore(application, "cloud_data_secure")
            val uid = store.get("owner") ?: return
            if (courseId != null) {
                val retired = org.json.JSONObject(store.get("retired-courses-$uid") ?: "{}")
                retired.remove(courseId.toString()); store.put("retired-courses-$uid", retired.toString())
            }
            // Each call writes a new marker, so jobs started by earlier calls find a mismatch and
            // exit without uploading.
            val marker = UUID.randomUUID().toString(); store.put("schedule-dirty-$uid", marker)
            scheduleStatus.value = "个人课表有新修改，等待自动备份"
            // The job refreshes the offline planner copy, waits, and syncs only while this marker is current.
            worker.launch { ScheduleChangedJob(application, uid, store, marker).run() }
        }
    }
}
