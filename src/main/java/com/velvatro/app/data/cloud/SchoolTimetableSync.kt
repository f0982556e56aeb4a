/*
 * Queues imported timetables per user in a stored JSON array and uploads them in order under one
 * mutex. enqueue appends the schedule with its content hash and a random request id, then flushes.
 * flush posts the head entry and drops it only after the server echoes the same hash, stopping
 * when the signed-in user or token differs.
 */
package com.velvatro.app.data.cloud

import android.content.Context
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.ImportedCourse
import com.velvatro.app.data.importer.TimetableContentHash
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

object SchoolTimetableSync {
    private const val STORE = "school_timetable_secure"
    private const val MAX_PENDING = 30
    private val lock = Mutex()

    suspend fun enqueue(context: Context, courses: List<ImportedCourse>, options: ImportOptions): String? {
        val session = CloudSession(context)
        // A missing user id or token returns a not-signed-in message before anything is queued.
        val userId = session.userId
            ?: return "尚未登录，课表库上传未开始。"
        val token = session.token
            ?: return "尚未登录，课表库上传未开始。"
        val schedule = TimetableContentHash.schedule(courses, options)
        lock.withLock {
            val store = SecureStore(context, STORE)
            val pending = JSONArray(store.get("pending-$userId") ?: "[]")
            // This runs before the try block, so a full queue throws out of enqueue and leaves the
            // queue unchanged.
            require(pending.length() < MAX_PENDING) { "待上传课表超过30份，请联网后重试" }
            pending.put(
                JSONObject()
                    .put("schedule", schedule)
                    .put("hash", TimetableContentHash.digest(schedule))
                    .put("requestId", UUID.randomUUID().toString())
            )
            store.put("pending-$userId", pending.toString())
        }
        // A null from flush means the queue was already drained, or the session changed and the
        // entries stay queued.
        return try {
            flush(context, token) ?: if (JSONArray(SecureStore(context, STORE).get("pending-$userId") ?: "[]").length() == 0) "学校课表库已同步" else "课表库待联网同步：账号已切换"
        } catch (error: Exception) {
            // Cancellation is rethrown; other failures leave unsent entries queued and are
            // reported as pending.
            if (error is CancellationException) throw error
            "课表库待联网同步：${error.message}"
        }
    }

    @Throws(JSONException::class)
    suspend fun flush(context: Context, token: String): String? {
        return lock.withLock {
            val session = CloudSession(context)
            val userId = session.userId
            if (userId == null || session.token != token) return null
            val store = SecureStore(context, STORE)
            var pending = JSONArray(store.get("pending-$userId") ?: "[]")
            var message: String? = null
            // Uploads pending entries oldest first until the queue is empty.
            while (pending.length() > 0) {
                val first = pending.getJSONObject(0)
                val response = CloudApi.call("/api/schools/timetables", "POST", first, token)
                // A hash mismatch throws while the entry is still at the head of the queue.
                require(response.getString("hash") == first.getString("hash")) { "服务器返回哈希不一致，待上传记录已保留" }
                if (session.token != token || session.userId != userId) return null
                val next = JSONArray()
                for (index in 1 until pending.length()) next.put(pending.get(index))
                // The shortened queue is saved before the next upload, so a confirmed entry is not
                // sent again.
                store.put("pending-$userId", next.toString())
                // Only the last upload's message survives the loop; with three entries, the
                // message comes from the third.
                message = if (response.optBoolean("deduplicated")) "课表内容相同，已新增一条上传引用。" else "课表已作为独立版本上传至学校课表库。"
                pending = next
            }
            message
        }
    }
}
