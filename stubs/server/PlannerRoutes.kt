/*
 * Stands for the cloud server's planner endpoints (the planner page and its bridge):
 *   GET  /api/me/planner -> {personal: the /api/me/schedule value, planner: {revision, settings: {holidays, examWeeks},
 *        overrides: {"<courseId>@<yyyy-MM-dd>": {status, muted, hidden, name, ...}}, details: {<courseId>: {...}}}}
 *   POST /api/me/planner/actions -> the same {personal, planner}, after one of
 *        {action: "override", courseId, date, patch} (patch null or {} clears; status normal|cancelled|leave),
 *        {action: "details", courseId, details} (a null value removes that field),
 *        {action: "settings", settings: {holidays: [{start, end, name}], examWeeks: [...]}} (given keys replaced)
 *   POST /api/me/planner/import-preview {content} -> {format: "ics", events: [{title, date, start, end, location, detail}], count}
 *        or {format: "schedule", schedule, count} / {format: "tasks", tasks, count}; nothing is saved
 *   GET  /api/me/study-workspace -> {tasks: [{id, title, due, dueTime, kind, course, detail, reminderMinutes, status}], focus}
 *   POST /api/me/study-workspace {title, due, ...} adds a task; PUT|DELETE /api/me/study-workspace/tasks/<id>
 *   POST /api/me/study-workspace/focus/(start|pause|resume|finish) {taskId}: focus {status: idle|running|paused,
 *        taskId, startedAt, elapsedMs, totalMinutes, sessions}; each answers the whole workspace
 */
package stubs.server

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal fun plannerRoutes(server: ClassNoteServer) {
    val routes = server.routes
    val planners = HashMap<String, JSONObject>()
    val workspaces = HashMap<String, JSONObject>()
    fun planner(user: User) = planners.getOrPut(user.id) {
        JSONObject().put("revision", 0).put("settings", JSONObject().put("holidays", JSONArray()).put("examWeeks", JSONArray()))
            .put("overrides", JSONObject()).put("details", JSONObject())
    }
    fun workspace(user: User) = workspaces.getOrPut(user.id) {
        JSONObject().put("tasks", JSONArray()).put("focus", JSONObject().put("status", "idle").put("elapsedMs", 0).put("totalMinutes", 0).put("sessions", JSONArray()))
    }
    fun whole(call: Call) = call.user().let { JSONObject().put("personal", call.state.schedule(it)).put("planner", planner(it)) }
    fun date(text: String) = runCatching { LocalDate.parse(text).toString() }.getOrNull() ?: throw ApiError(400, "日期格式应为 yyyy-MM-dd", "DATE")
    fun merge(target: JSONObject, patch: JSONObject, allowed: List<String>? = null) = patch.keys().forEach { key ->
        if (allowed != null && key !in allowed) throw ApiError(400, "不支持的字段：$key", "FIELD")
        if (patch.isNull(key)) target.remove(key) else target.put(key, patch.get(key))
    }

    routes.get("/api/me/planner") { call -> whole(call) }

    routes.post("/api/me/planner/actions") { call ->
        val user = call.user()
        val plan = planner(user)
        val body = call.body
        val courseId = body.optString("courseId")
        val entries = call.state.schedule(user).getJSONObject("schedule").optJSONArray("entries") ?: JSONArray()
        fun requireCourse() { if ((0 until entries.length()).none { entries.getJSONObject(it).optString("id") == courseId }) throw ApiError(404, "课程不存在", "NO_COURSE") }
        when (body.optString("action")) {
            "override" -> {
                requireCourse()
                val key = "$courseId@${date(body.optString("date"))}"
                val patch = body.optJSONObject("patch")
                if (patch == null || patch.length() == 0) plan.getJSONObject("overrides").remove(key) else {
                    if (patch.optString("status", "normal") !in listOf("normal", "cancelled", "leave")) throw ApiError(400, "课程状态无效", "STATUS")
                    val current = plan.getJSONObject("overrides").optJSONObject(key) ?: JSONObject()
                    merge(current, patch, listOf("status", "muted", "hidden", "name", "teacher", "location", "startPeriod", "endPeriod", "color", "note"))
                    plan.getJSONObject("overrides").put(key, current)
                }
            }
            "details" -> {
                requireCourse()
                val current = plan.getJSONObject("details").optJSONObject(courseId) ?: JSONObject()
                merge(current, body.optJSONObject("details") ?: throw ApiError(400, "缺少课程信息", "DETAILS"))
                plan.getJSONObject("details").put(courseId, current)
            }
            "settings" -> merge(plan.getJSONObject("settings"), body.optJSONObject("settings") ?: throw ApiError(400, "缺少设置", "SETTINGS"), listOf("holidays", "examWeeks"))
            else -> throw ApiError(400, "未知的计划操作", "ACTION")
        }
        plan.put("revision", plan.optLong("revision") + 1)
        whole(call)
    }

    routes.post("/api/me/planner/import-preview") { call ->
        call.user()
        val content = call.body.optString("content").trim()
        if (content.startsWith("BEGIN:VCALENDAR")) {
            val events = JSONArray()
            var event: JSONObject? = null
            // Folded lines (starting with a space or tab) continue the previous one.
            for (line in content.replace(Regex("\r?\n[ \t]"), "").lines()) {
                val name = line.substringBefore(':').substringBefore(';').uppercase()
                val value = line.substringAfter(':', "").replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\")
                when {
                    line == "BEGIN:VEVENT" -> event = JSONObject()
                    line == "END:VEVENT" -> event?.let { events.put(it) }.also { event = null }
                    event == null -> {}
                    name == "SUMMARY" -> event!!.put("title", value)
                    name == "LOCATION" -> event!!.put("location", value)
                    name == "DESCRIPTION" -> event!!.put("detail", value)
                    name == "DTSTART" || name == "DTEND" -> {
                        val stamp = Regex("(\\d{4})(\\d{2})(\\d{2})(?:T(\\d{2})(\\d{2}))?").find(value) ?: throw ApiError(400, "日历时间格式无效", "ICS")
                        val (y, m, d, hh, mm) = stamp.destructured
                        if (name == "DTSTART") event!!.put("date", "$y-$m-$d")
                        if (hh.isNotEmpty()) event!!.put(if (name == "DTSTART") "start" else "end", "$hh:$mm")
                    }
                }
            }
            return@post JSONObject().put("format", "ics").put("events", events).put("count", events.length())
        }
        val json = runCatching { JSONObject(content) }.getOrNull() ?: throw ApiError(400, "无法识别的文件：请选择日历(.ics)或课表 JSON", "FORMAT")
        json.optJSONArray("entries")?.let { return@post JSONObject().put("format", "schedule").put("schedule", json).put("count", it.length()) }
        json.optJSONArray("tasks")?.let { return@post JSONObject().put("format", "tasks").put("tasks", it).put("count", it.length()) }
        throw ApiError(400, "文件中没有课程或任务", "FORMAT")
    }

    val taskFields = listOf("title", "due", "dueTime", "kind", "course", "detail", "reminderMinutes", "status")
    fun checkTask(task: JSONObject) {
        if (task.optString("title").isBlank() || task.optString("title").length > 200) throw ApiError(400, "任务标题为空或超过200字", "TITLE")
        if (task.optString("due").isNotBlank()) date(task.optString("due"))
        if (task.optString("status") !in listOf("open", "done")) throw ApiError(400, "任务状态无效", "STATUS")
    }

    routes.get("/api/me/study-workspace") { call -> workspace(call.user()) }

    routes.post("/api/me/study-workspace") { call ->
        val space = workspace(call.user())
        val task = JSONObject().put("id", "t-" + call.state.randomHex(6)).put("status", "open").put("kind", "task")
        merge(task, call.body, taskFields)
        checkTask(task)
        space.getJSONArray("tasks").put(task.put("updatedAt", System.currentTimeMillis()))
        space
    }

    fun taskIndex(space: JSONObject, id: String): Int {
        val tasks = space.getJSONArray("tasks")
        return (0 until tasks.length()).firstOrNull { tasks.getJSONObject(it).getString("id") == id } ?: throw ApiError(404, "任务不存在", "NO_TASK")
    }

    routes.put("/api/me/study-workspace/tasks/([A-Za-z0-9_-]{1,150})") { call ->
        val space = workspace(call.user())
        val task = JSONObject(space.getJSONArray("tasks").getJSONObject(taskIndex(space, call.groups[0])).toString())
        merge(task, call.body, taskFields)
        checkTask(task)
        space.getJSONArray("tasks").put(taskIndex(space, call.groups[0]), task.put("updatedAt", System.currentTimeMillis()))
        space
    }

    routes.delete("/api/me/study-workspace/tasks/([A-Za-z0-9_-]{1,150})") { call ->
        val space = workspace(call.user())
        space.getJSONArray("tasks").remove(taskIndex(space, call.groups[0]))
        space
    }

    routes.post("/api/me/study-workspace/focus/(start|pause|resume|finish)") { call ->
        val space = workspace(call.user())
        val focus = space.getJSONObject("focus")
        val now = System.currentTimeMillis()
        val status = focus.getString("status")
        fun elapsed() = focus.optLong("elapsedMs") + if (status == "running") now - focus.optLong("startedAt") else 0
        when (call.groups[0] to status) {
            "start" to "idle" -> {
                call.body.optString("taskId").takeIf { it.isNotBlank() }?.let { taskIndex(space, it) }
                focus.put("status", "running").put("startedAt", now).put("elapsedMs", 0).put("taskId", call.body.optString("taskId"))
            }
            "pause" to "running" -> focus.put("elapsedMs", elapsed()).put("status", "paused")
            "resume" to "paused" -> focus.put("status", "running").put("startedAt", now)
            "finish" to "running", "finish" to "paused" -> {
                val minutes = elapsed() / 60_000
                focus.getJSONArray("sessions").put(JSONObject().put("taskId", focus.optString("taskId")).put("minutes", minutes).put("finishedAt", now))
                focus.put("totalMinutes", focus.optLong("totalMinutes") + minutes).put("status", "idle").put("elapsedMs", 0).remove("taskId")
            }
            else -> throw ApiError(409, "当前专注状态不能执行此操作", "FOCUS_STATE")
        }
        space
    }
}
