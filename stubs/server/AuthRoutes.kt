/*
 * Stands for the cloud server's account endpoints: sign-in, registration and password reset by an
 * e-mail code (the code is printed to the server's log: the e-mail service is not rebuilt), the
 * account snapshot, the public class list and the user's class choice.
 *   POST /api/auth/login {username (or e-mail), password, rememberMe} -> {token, user}
 *   POST /api/auth/register/start {username, email, password} -> {ok, cooldown}; keeps them for verify
 *   POST /api/auth/register/verify {email, code} -> {token, user}
 *   POST /api/auth/password-reset/start {email (or user name)} -> {ok, cooldown}
 *   POST /api/auth/password-reset/verify {email, code, password} -> {ok}; ends the user's sessions
 *   GET  /api/me/snapshot -> {user, personalSchedule?, selectedClass?, privateData: {notes, chats}}
 *   GET  /api/public/classes -> {classes: [{id, name, semester, courses}]}
 *   POST /api/me/class {classId} -> the snapshot
 */
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

internal fun authRoutes(server: ClassNoteServer) {
    val routes = server.routes
    fun session(state: ServerState, user: User) = JSONObject().put("token", state.signIn(user)).put("user", user.json())

    routes.post("/api/auth/login") { call ->
        val user = call.state.findUser(call.body.optString("username"))
            ?.takeIf { call.state.passwordMatches(it, call.body.optString("password")) }
            ?: throw ApiError(401, "用户名或密码错误", "INVALID_CREDENTIALS")
        session(call.state, user)
    }

    routes.post("/api/auth/register/start") { call ->
        val username = call.body.optString("username").trim()
        val email = call.body.optString("email").trim().lowercase()
        val password = call.body.optString("password")
        if (username.length < 3) throw ApiError(400, "用户名至少3个字符", "USERNAME")
        if ('@' !in email) throw ApiError(400, "邮箱格式不正确", "EMAIL")
        if (password.length < 10) throw ApiError(400, "密码至少10位", "PASSWORD")
        if (call.state.findUser(username) != null) throw ApiError(409, "用户名已被使用", "USERNAME_TAKEN")
        if (call.state.findUser(email) != null) throw ApiError(409, "该邮箱已注册", "EMAIL_TAKEN")
        call.state.issueCode("register", email, JSONObject().put("username", username).put("password", call.state.hash(password)))
        JSONObject().put("ok", true).put("cooldown", 60)
    }

    routes.post("/api/auth/register/verify") { call ->
        val email = call.body.optString("email").trim().lowercase()
        val data = call.state.takeCode("register", email, call.body.optString("code"))
        if (call.state.findUser(data.getString("username")) != null || call.state.findUser(email) != null) throw ApiError(409, "用户名或邮箱已被注册", "TAKEN")
        session(call.state, call.state.addUser(data.getString("username"), email, data.getString("password")))
    }

    routes.post("/api/auth/password-reset/start") { call ->
        val user = call.state.findUser(call.body.optString("email")) ?: throw ApiError(404, "该邮箱未注册", "NO_ACCOUNT")
        call.state.issueCode("reset", user.email, JSONObject().put("userId", user.id))
        JSONObject().put("ok", true).put("cooldown", 60)
    }

    routes.post("/api/auth/password-reset/verify") { call ->
        val password = call.body.optString("password")
        if (password.length < 10) throw ApiError(400, "密码至少10位", "PASSWORD")
        val email = call.state.findUser(call.body.optString("email"))?.email ?: throw ApiError(404, "该邮箱未注册", "NO_ACCOUNT")
        val user = call.state.users.getValue(call.state.takeCode("reset", email, call.body.optString("code")).getString("userId"))
        user.password = call.state.hash(password)
        call.state.sessions.values.removeAll { it == user.id }
        JSONObject().put("ok", true)
    }

    routes.get("/api/me/snapshot") { call -> call.state.snapshot(call.user()) }

    routes.get("/api/public/classes") { call ->
        JSONObject().put("classes", JSONArray(call.state.classes.values.map {
            JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("semester", it.optString("semester"))
                .put("courses", it.optJSONObject("schedule")?.optJSONArray("entries")?.length() ?: 0)
        }))
    }

    routes.post("/api/me/class") { call ->
        val user = call.user()
        val classId = call.body.optString("classId")
        if (classId !in call.state.classes) throw ApiError(404, "班级不存在", "NO_CLASS")
        user.classId = classId
        call.state.snapshot(user)
    }
}
