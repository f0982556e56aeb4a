/*
 * Keeps a per-account offline cache of planner-related API responses as files. Each account gets a
 * folder named by the SHA-256 of its user id, and each key gets a file named by the SHA-256 of the
 * key. localSchedule and acceptedSchedule merge a personal schedule into the cached planner value.
 * saveSchedule then writes the result to the planner and schedule keys and to PlannerSnapshot.
 * read and write lock on the object and refuse keys outside the allow-list or calls made without a
 * token.
 */
package com.velvatro.app.planner

import android.content.Context
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.util.PrivateFiles
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/** 按账号隔离的计划接口离线缓存。 */
object PlannerOfflineStore {
  /**
   * localSchedule
   *
   * 把本地编辑的课表标记为待同步后合并进计划缓存。
   */
  fun localSchedule(c: Context, schedule: JSONObject) {
    // A missing or blank user id drops the local edit, so nothing is cached.
    val account = CloudSession(c).userId?.takeIf { it.isNotBlank() } ?: return
    val existing = runCatching {
      JSONObject(read(c, "/api/me/planner")).optJSONObject("value")
    }.getOrNull()
    // With no prior personal entry, a fresh one starts at revision 0, and localPending marks the
    // schedule as still unsynced.
    val personal = (existing?.optJSONObject("personal") ?: JSONObject().put("revision", 0))
      .put("schedule", schedule).put("source", "personal").put("localPending", true)
    saveSchedule(c, PlannerOfflineData.merge(existing, personal))
  }

  /**
   * acceptedSchedule
   *
   * 把已确认的个人课表合并进计划缓存。
   */
  fun acceptedSchedule(c: Context, personal: JSONObject) {
    // A missing or unparsable planner cache becomes null, so merge receives no prior value.
    val existing = runCatching {
      JSONObject(read(c, "/api/me/planner")).optJSONObject("value")
    }.getOrNull()
    saveSchedule(c, PlannerOfflineData.merge(existing, personal))
  }

  /**
   * saveSchedule
   *
   * 保存计划、课表与快照到本地。
   */
  private fun saveSchedule(c: Context, merged: JSONObject) {
    val now = System.currentTimeMillis()
    write(c, "/api/me/planner", JSONObject().put("at", now).put("value", merged).toString())
    // getJSONObject throws if the merged value has no personal object, so this call and everything
    // after it would not run.
    val personal = merged.getJSONObject("personal")
    write(c, "/api/me/schedule", JSONObject().put("at", now).put("value", personal).toString())
    PlannerSnapshot.save(c, merged)
    // 学习任务缓存为空时写入空任务列表。
    if (read(c, "/api/me/study-workspace").isBlank()) {
      write(c, "/api/me/study-workspace", JSONObject().put("at", 0)
        .put("value", JSONObject().put("tasks", JSONArray())).toString())
    }
  }
  /**
   * hash
   *
   * SHA-256 十六进制摘要，用作账号目录与缓存文件名。
   */
  private fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
  /**
   * folder
   *
   * 当前账号的私有缓存目录；没有账号时为 null。
   */
  private fun folder(c: Context): java.io.File? {
    val user = CloudSession(c).userId ?: return null
    // mkdirs creates the folder on first use, so later file writes find it in place.
    return java.io.File(c.filesDir, "planner-offline/${hash(user)}").apply { mkdirs() }
  }
  /**
   * allowed
   *
   * 只允许账号私有接口与少数公共接口的缓存键。
   */
  private fun allowed(key: String): Boolean = when {
    key == "pending-notes-tasks" || key == "exam-progress" -> true
    key.startsWith("/api/me/") -> true
    key in listOf("/api/notices", "/api/app/update", "/api/knowledge/catalog", "/api/review/overview") -> true
    else -> false
  }
  /**
   * read
   *
   * 读取方法；查询期间只依赖当前登录账号的私有范围。
   */
  @Synchronized fun read(c: Context, key: String): String {
    // An empty string is the no-cache result for disallowed keys or a missing token.
    if (!allowed(key) || CloudSession(c).token.isNullOrBlank()) return ""
    val dir = folder(c) ?: return ""
    val file = java.io.File(dir, "${hash(key)}.enc")
    // If the file exists but cannot be read, the result is "" and the snapshot is not used.
    if (file.exists()) return runCatching { String(PrivateFiles.read(file)) }.getOrDefault("")
    // 没有缓存文件时，从课表快照构造响应。
    val snapshot = PlannerSnapshot.read(c) ?: return ""
    val value = when (key) {
      "/api/me/planner" -> snapshot
      "/api/me/schedule" -> snapshot.optJSONObject("personal")
      "/api/me/study-workspace" -> PlannerSnapshot.read(c, "tasks")
      "/api/me/website" -> JSONObject()
        .put("profile", JSONObject().put("username", CloudSession(c).username ?: "").put("id", CloudSession(c).userId).put("role", "user"))
        .put("permissions", JSONObject().put("knowledge", true).put("ai", false))
        .put("notes", JSONArray()).put("noteCount", 0).put("offlineProfile", true)
      else -> null
    } ?: return ""
    // Built responses use at 0 in the same envelope that write stores.
    return JSONObject().put("at", 0).put("value", value).toString()
  }
  /**
   * write
   *
   * 校验 JSON 后经 PrivateFiles 写入当前账号的缓存文件。
   */
  @Synchronized fun write(c: Context, key: String, raw: String): Boolean {
    // Keys are limited to 500 characters and payloads to 12,000,000 characters.
    if (!allowed(key) || key.length > 500 || raw.length > 12_000_000 || CloudSession(c).token.isNullOrBlank()) return false
    return runCatching {
      // Parsing rejects any payload that is not a JSON object. Without an account folder, the
      // function returns false at once.
      val obj = JSONObject(raw); val dir = folder(c) ?: return false
      PrivateFiles.write(java.io.File(dir, "${hash(key)}.enc"), obj.toString().toByteArray())
      true
    }.getOrDefault(false)
  }
}
