/*
 * Stands for the cloud server's timetable and notes endpoints:
 *   GET  /api/me/schedule -> {source, revision, schedule} (source "empty", revision 0 before the first push)
 *   PUT  /api/me/schedule {schedule, expectedRevision, requestId} -> {source: "personal", revision, schedule}
 *        (the schedule echoed as stored; a stale expectedRevision is refused; a repeated requestId is not applied twice)
 *   GET  /api/me/vault/index -> {notes: [{id, updatedAt, deleted}]}
 *   PUT  /api/me/vault {data: {notes, chats}} -> {ok, updated}: merged by id, the newer updatedAt wins, tombstones kept
 *   POST /api/me/academic-class {schoolName, className, major} -> {created, classId, schoolName, className, major}
 *   POST /api/schools/timetables {schedule, hash, requestId} -> {id, hash, deduplicated, ...}: the hash is the
 *        SHA-256 of the schedule's canonical JSON (keys sorted), computed here and refused when it differs
 *   GET  /api/schools/timetables?schoolName=&cursor= -> {timetables: [...], nextCursor}; GET .../{hash} -> one with its schedule
 */
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

/** The text whose SHA-256 is a timetable's hash: object keys sorted, array order kept. */
internal fun canonicalJson(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.get(it)) }
    is String -> JSONObject.quote(value)
    null, JSONObject.NULL -> "null"
    else -> value.toString()
}

internal fun scheduleRoutes(server: ClassNoteServer) {
    val routes = server.routes
    /** hash -> the uploaded timetable, newest last */
    val library = LinkedHashMap<String, JSONObject>()

    routes.get("/api/me/schedule") { call -> call.state.schedule(call.user()) }

    routes.put("/api/me/schedule") { call ->
        val user = call.user()
        val current = call.state.schedule(user)
        val requestId = call.body.optString("requestId")
        if (requestId.isNotBlank() && call.state.scheduleRequests[user.id] == requestId) return@put current
        val schedule = call.body.optJSONObject("schedule") ?: throw ApiError(400, "缺少课表内容", "SCHEDULE")
        if (!call.body.has("expectedRevision") || call.body.optLong("expectedRevision") != current.optLong("revision")) {
            throw ApiError(409, "课表已被另一设备更新，请先同步后再保存", "REVISION_CONFLICT")
        }
        val next = JSONObject().put("source", "personal").put("revision", current.optLong("revision") + 1).put("schedule", schedule)
        call.state.schedules[user.id] = next
        call.state.scheduleRequests[user.id] = requestId
        next
    }

    routes.get("/api/me/vault/index") { call ->
        JSONObject().put("notes", JSONArray(call.state.vault(call.user()).values.map {
            JSONObject().put("id", it.getString("id")).put("updatedAt", it.optLong("updatedAt")).put("deleted", it.optBoolean("deleted"))
        }))
    }

    routes.put("/api/me/vault") { call ->
        val vault = call.state.vault(call.user())
        val notes = call.body.optJSONObject("data")?.optJSONArray("notes") ?: throw ApiError(400, "缺少笔记数据", "VAULT")
        var updated = 0
        for (i in 0 until notes.length()) {
            val note = notes.getJSONObject(i)
            val id = note.optString("id").takeIf { it.isNotBlank() } ?: throw ApiError(400, "笔记缺少编号", "VAULT")
            if ((vault[id]?.optLong("updatedAt") ?: Long.MIN_VALUE) < note.optLong("updatedAt")) { vault[id] = note; updated++ }
        }
        JSONObject().put("ok", true).put("updated", updated)
    }

    routes.post("/api/me/academic-class") { call ->
        val user = call.user()
        val school = call.body.optString("schoolName").trim()
        val name = call.body.optString("className").trim()
        if (school.isBlank() || name.isBlank()) throw ApiError(400, "请填写学校和班级名称", "CLASS")
        val existing = call.state.classes.values.firstOrNull { it.optString("schoolName") == school && it.getString("name") == name }
        val joined = existing ?: JSONObject().put("id", "c-${call.state.classes.size + 1}").put("name", name).put("schoolName", school)
            .put("major", call.body.optString("major").trim()).put("semester", "").also { call.state.classes[it.getString("id")] = it }
        user.classId = joined.getString("id")
        JSONObject().put("created", existing == null).put("classId", user.classId).put("schoolName", school).put("className", name)
            .put("major", joined.optString("major"))
    }

    fun summary(item: JSONObject) = JSONObject(item, arrayOf("id", "hash", "schoolName", "className", "major", "semester", "entryCount", "ownerNickname", "uploadedAt", "uploads"))

    routes.post("/api/schools/timetables") { call ->
        val user = call.user()
        val schedule = call.body.optJSONObject("schedule") ?: throw ApiError(400, "缺少课表内容", "SCHEDULE")
        val hash = call.state.sha256(canonicalJson(schedule))
        if (call.body.optString("hash") != hash) throw ApiError(400, "课表哈希不一致", "HASH")
        val existing = library[hash]
        val item = existing?.put("uploads", existing.optInt("uploads") + 1) ?: JSONObject().put("id", hash).put("hash", hash)
            .put("schoolName", schedule.optString("schoolName")).put("className", schedule.optString("className"))
            .put("major", schedule.optString("major")).put("semester", schedule.optString("semester"))
            .put("entryCount", schedule.optJSONArray("entries")?.length() ?: 0).put("ownerNickname", user.username)
            .put("uploadedAt", System.currentTimeMillis()).put("uploads", 1).put("schedule", schedule)
        library[hash] = item
        summary(item).put("deduplicated", existing != null)
    }

    routes.get("/api/schools/timetables") { call ->
        call.user()
        val school = call.query["schoolName"].orEmpty()
        val matching = library.values.reversed().filter { school.isBlank() || it.optString("schoolName") == school }
        val from = call.query["cursor"]?.toIntOrNull() ?: 0
        val page = matching.drop(from).take(20)
        JSONObject().put("timetables", JSONArray(page.map(::summary)))
            .put("nextCursor", if (from + 20 < matching.size) (from + 20).toString() else "")
    }

    routes.get("/api/schools/timetables/([a-f0-9]{64})") { call ->
        call.user()
        library[call.groups[0]]?.let { JSONObject(it.toString()) } ?: throw ApiError(404, "课表不存在", "NOT_FOUND")
    }
}
