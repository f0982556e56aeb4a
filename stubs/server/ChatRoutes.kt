/*
 * Stands for the cloud server's AI chat (AiChatScreen), whose model is not rebuilt: a posted chat becomes
 * a job that the "model" works on until its next poll, and the answer is computed plainly from the
 * prompt (it restates the question, counts its characters and names the attached files). Finished
 * exchanges are kept as the user's chat history.
 *   GET  /api/me/chats -> {chats: [{id, role, content, reasoning}]}
 *   POST /api/ai/chat/jobs {requestId, messages, attachments} -> {job} (a repeated requestId gives the same job)
 *   GET  /api/ai/chat/jobs/active -> {job} (the user's running job, or null)
 *   GET  /api/ai/chat/jobs/{id} -> {job: {id, status, stage, prompt, answer, reasoning, files, createdAt, error?}}
 *   POST /api/ai/chat/jobs/{id}/cancel -> {job}
 */
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

internal fun chatRoutes(server: ClassNoteServer) {
    val routes = server.routes
    /** job id -> job, with the owner's id under "userId" */
    val jobs = LinkedHashMap<String, JSONObject>()
    /** user id -> finished lines, oldest first */
    val history = HashMap<String, MutableList<JSONObject>>()

    /** The text of a message's content: a string, or the text parts of a multi-part array. */
    fun text(content: Any?): String = when (content) {
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it)?.optString("text")?.takeIf(String::isNotBlank) }.joinToString("\n")
        null, JSONObject.NULL -> ""
        else -> content.toString()
    }

    fun answer(prompt: String, files: List<String>) = buildString {
        append("你的问题是：").append(prompt.trim()).append("\n（共 ${prompt.trim().length} 个字）")
        if (files.isNotEmpty()) append("\n已收到附件：").append(files.joinToString("、"))
    }

    fun reply(job: JSONObject) = JSONObject().put("job", JSONObject(job.toString()).apply { remove("userId") })

    fun job(call: Call): JSONObject {
        val user = call.user()
        return jobs[call.groups[0]]?.takeIf { it.getString("userId") == user.id } ?: throw ApiError(404, "任务不存在", "NO_JOB")
    }

    routes.get("/api/me/chats") { call -> JSONObject().put("chats", JSONArray(history[call.user().id].orEmpty())) }

    routes.post("/api/ai/chat/jobs") { call ->
        val user = call.user()
        val requestId = call.body.optString("requestId")
        jobs.values.firstOrNull { it.getString("userId") == user.id && requestId.isNotBlank() && it.optString("requestId") == requestId }?.let { return@post reply(it) }
        val messages = call.body.optJSONArray("messages") ?: throw ApiError(400, "缺少对话内容", "MESSAGES")
        val last = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.firstOrNull { it.optString("role") == "user" }
            ?: throw ApiError(400, "缺少提问", "MESSAGES")
        val attachments = call.body.optJSONArray("attachments") ?: JSONArray()
        val files = (0 until attachments.length()).map { attachments.getJSONObject(it).optString("name", "附件") }
        val job = JSONObject().put("id", call.state.randomHex(8)).put("userId", user.id).put("requestId", requestId)
            .put("status", "running").put("stage", "模型正在生成回答…").put("prompt", text(last.opt("content")))
            .put("answer", "").put("reasoning", "").put("files", JSONArray(files)).put("createdAt", System.currentTimeMillis())
        jobs[job.getString("id")] = job
        reply(job)
    }

    routes.get("/api/ai/chat/jobs/active") { call ->
        val user = call.user()
        JSONObject().put("job", jobs.values.lastOrNull { it.getString("userId") == user.id && it.getString("status") == "running" }?.let { reply(it).get("job") } ?: JSONObject.NULL)
    }

    // The model finishes a running job by the time it is next looked at.
    routes.get("/api/ai/chat/jobs/([a-f0-9]{16})") { call ->
        val job = job(call)
        if (job.getString("status") == "running") {
            val files = job.getJSONArray("files").let { a -> (0 until a.length()).map(a::getString) }
            job.put("status", "done").put("stage", "回答已完成").put("answer", answer(job.getString("prompt"), files))
            history.getOrPut(job.getString("userId")) { mutableListOf() }.apply {
                add(JSONObject().put("id", job.getString("id") + "-u").put("role", "user").put("content", job.getString("prompt")))
                add(JSONObject().put("id", job.getString("id") + "-a").put("role", "assistant").put("content", job.getString("answer")).put("reasoning", ""))
            }
        }
        reply(job)
    }

    routes.post("/api/ai/chat/jobs/([a-f0-9]{16})/cancel") { call ->
        val job = job(call)
        if (job.getString("status") == "running") job.put("status", "cancelled").put("stage", "已停止").put("error", "已停止生成")
        reply(job)
    }
}
