/*
 * Stands for the cloud server's admin endpoints (AdminScreen; only users with role "admin") and the
 * account's own password change and Google binding (AccountScreen). Google is not rebuilt: a binding
 * takes the access token the device's account manager handed over as proof.
 *   GET    /api/admin/users -> {users: [{id, uid, username, role, classId, className, schoolName, enabled}]}
 *   GET    /api/admin/users/{id} -> {user, privateData: {notes}, selectedClass}
 *   PUT    /api/admin/users/{id} {displayName, role, enabled, classId} -> {user}
 *   PUT    /api/admin/users/{id}/class {classId} -> {user}
 *   PUT    /api/admin/users/{id}/vault {data: {notes}} -> {ok, updated} (merged like /api/me/vault)
 *   POST   /api/admin/classes {name, schedule} -> {class}
 *   PUT    /api/admin/classes/{id} {schedule} -> {class}
 *   DELETE /api/admin/classes/{id} -> {ok, unassignedUsers}
 *   POST   /api/auth/password {oldPassword, newPassword} -> {ok}; ends the user's other sessions
 *   POST   /api/auth/google/bind {accessToken} -> {user}
 */
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

internal fun adminRoutes(server: ClassNoteServer) {
    val routes = server.routes
    val disabled = HashSet<String>()
    var nextClass = 0

    fun admin(call: Call): User = call.user().also { if (it.role != "admin") throw ApiError(403, "需要管理员权限", "FORBIDDEN") }

    fun target(call: Call): User {
        admin(call)
        val id = call.groups[0]
        return call.state.users[id] ?: throw ApiError(404, "用户不存在", "NO_USER")
    }

    fun row(call: Call, user: User): JSONObject {
        val cls = call.state.classes[user.classId]
        return user.json().put("enabled", user.id !in disabled).put("className", cls?.optString("name").orEmpty())
            .put("schoolName", cls?.optString("schoolName").orEmpty())
    }

    fun classId(call: Call, value: String): String =
        value.also { if (it.isNotBlank() && it !in call.state.classes) throw ApiError(404, "班级不存在", "NO_CLASS") }

    fun schedule(call: Call): JSONObject = call.body.optJSONObject("schedule")?.takeIf { it.optJSONArray("entries") != null }
        ?: throw ApiError(400, "缺少课表", "SCHEDULE")

    routes.get("/api/admin/users") { call ->
        admin(call)
        JSONObject().put("users", JSONArray(call.state.users.values.map { row(call, it) }))
    }

    routes.get("/api/admin/users/([A-Za-z0-9_-]+)") { call ->
        val user = target(call)
        JSONObject().put("user", row(call, user))
            .put("privateData", JSONObject().put("notes", JSONArray(call.state.vault(user).values.filterNot { it.optBoolean("deleted") })))
            .put("selectedClass", call.state.classes[user.classId] ?: JSONObject.NULL)
    }

    routes.put("/api/admin/users/([A-Za-z0-9_-]+)") { call ->
        val user = target(call)
        val name = call.body.optString("displayName").trim().ifBlank { throw ApiError(400, "用户名不能为空", "NAME") }
        val role = call.body.optString("role").takeIf { it == "admin" || it == "user" } ?: throw ApiError(400, "角色无效", "ROLE")
        user.classId = if (call.body.isNull("classId")) "" else classId(call, call.body.optString("classId"))
        user.username = name
        user.role = role
        if (call.body.optBoolean("enabled", true)) disabled -= user.id else disabled += user.id
        JSONObject().put("user", row(call, user))
    }

    routes.put("/api/admin/users/([A-Za-z0-9_-]+)/class") { call ->
        val user = target(call)
        user.classId = classId(call, call.body.optString("classId"))
        JSONObject().put("user", row(call, user))
    }

    routes.put("/api/admin/users/([A-Za-z0-9_-]+)/vault") { call ->
        val vault = call.state.vault(target(call))
        val notes = call.body.optJSONObject("data")?.optJSONArray("notes") ?: throw ApiError(400, "缺少笔记数据", "VAULT")
        var updated = 0
        for (i in 0 until notes.length()) {
            val note = notes.getJSONObject(i)
            val id = note.optString("id").ifBlank { throw ApiError(400, "笔记缺少编号", "VAULT") }
            if ((vault[id]?.optLong("updatedAt") ?: Long.MIN_VALUE) < note.optLong("updatedAt")) { vault[id] = note; updated++ }
        }
        JSONObject().put("ok", true).put("updated", updated)
    }

    routes.post("/api/admin/classes") { call ->
        admin(call)
        val name = call.body.optString("name").trim().ifBlank { throw ApiError(400, "班级名称不能为空", "NAME") }
        val schedule = schedule(call)
        val meta = schedule.optJSONObject("meta") ?: JSONObject()
        val id = "c-admin-${++nextClass}"
        val cls = JSONObject().put("id", id).put("name", name).put("semester", meta.optString("semester"))
            .put("schoolName", meta.optString("schoolName")).put("major", meta.optString("major")).put("schedule", schedule)
        call.state.classes[id] = cls
        JSONObject().put("class", cls)
    }

    routes.put("/api/admin/classes/([A-Za-z0-9_-]+)") { call ->
        admin(call)
        val cls = call.state.classes[call.groups[0]] ?: throw ApiError(404, "班级不存在", "NO_CLASS")
        JSONObject().put("class", cls.put("schedule", schedule(call)))
    }

    routes.delete("/api/admin/classes/([A-Za-z0-9_-]+)") { call ->
        admin(call)
        val id = call.groups[0]
        call.state.classes.remove(id) ?: throw ApiError(404, "班级不存在", "NO_CLASS")
        val bound = call.state.users.values.filter { it.classId == id }
        bound.forEach { it.classId = "" }
        JSONObject().put("ok", true).put("unassignedUsers", bound.size)
    }

    routes.post("/api/auth/password") { call ->
        val user = call.user()
        if (!call.state.passwordMatches(user, call.body.optString("oldPassword"))) throw ApiError(400, "当前密码错误", "PASSWORD")
        val password = call.body.optString("newPassword")
        if (password.length < 6) throw ApiError(400, "新密码至少 6 位", "PASSWORD")
        user.password = call.state.hash(password)
        call.state.sessions.entries.removeAll { it.value == user.id && it.key != call.token }
        JSONObject().put("ok", true)
    }

    routes.post("/api/auth/google/bind") { call ->
        val user = call.user()
        if (call.body.optString("accessToken").isBlank()) throw ApiError(400, "没有获取到 Google 验证令牌", "GOOGLE")
        user.googleBound = true
        JSONObject().put("user", user.json())
    }
}
