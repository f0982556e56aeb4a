/*
 * Saves a class-join request as pending for the signed-in account, then tries to send it right
 * away. enqueue writes the school, class and major as JSON under a per-account key in secure
 * storage, then calls flush. flush posts that entry to the backend and deletes it on success.
 * flush can also be called on its own later with the session token to retry the request.
 */
package com.velvatro.app.data.cloud

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

object AcademicClassSync {
    /**
     * Runs flush calls one at a time, so a second call sees the entry the first one removed and
     * does not post it again.
     */
    private val lock = Mutex()

    suspend fun enqueue(context: Context, schoolName: String, className: String, major: String = ""): String {
        val session = CloudSession(context)
        val ownerId = session.userId
            ?: return "请先登录课记账号，再导入以自动创建并加入班级。"
        val token = session.token
            ?: return "请先登录课记账号，再导入以自动创建并加入班级。"
        if (schoolName.isBlank() || className.isBlank()) {
            throw IllegalArgumentException("请先确认学校和班级名称")
        }
        val store = SecureStore(context, "academic_class_secure")
        // There is one key per account, so a new enqueue replaces any earlier pending request from
        // the same user.
        val pendingKey = "pending-$ownerId"
        store.put(pendingKey, JSONObject()
            .put("schoolName", schoolName)
            .put("className", className)
            .put("major", major)
            .toString())
        return try {
            // A null from flush means another flush already sent the entry, or the session changed
            // and the entry stays pending.
            flush(context, token) ?: if (store.get(pendingKey) == null) "班级已同步" else "课表已保存在本机；班级待同步：账号已切换"
        } catch (error: Exception) {
            // Rethrows cancellation so the coroutine still stops, rather than returning a message.
            if (error is CancellationException) throw error
            "课表已保存在本机；班级待同步：${error.message}"
        }
    }

    @Throws(JSONException::class)
    suspend fun flush(context: Context, token: String): String? = lock.withLock {
        val session = CloudSession(context)
        val ownerId = session.userId
        if (ownerId == null || session.token != token) return null
        val store = SecureStore(context, "academic_class_secure")
        val pendingKey = "pending-$ownerId"
        val pending = store.get(pendingKey) ?: return null
        val result = CloudApi.call("/api/me/academic-class", "POST", JSONObject(pending), token)
        // The account may have changed while the request was in flight.
        if (session.token != token || session.userId != ownerId) return null
        // Removes the entry only if it still matches what was posted, so a newer enqueue made
        // during the request stays pending.
        if (store.get(pendingKey) == pending) {
            store.remove(pendingKey)
        }
        val verb = if (result.optBoolean("created")) "已创建并加入" else "已加入"
        "$verb：${result.getString("schoolName")} · ${result.getString("className")}"
    }
}
