/*
 * Stands for the cloud server's class circle (ClassCircleScreen): a public wall, one room per class and
 * one-to-one private messages between classmates, kept in memory. Attachments travel inline (name,
 * mime, Base64 data). A message can be recalled by its author for two minutes.
 *   GET  /api/class-circle/people -> {userId, people: [{id, username}]} (the user's classmates)
 *   GET  /api/class-circle/rooms/{wall|class}/messages -> {messages}
 *   POST /api/class-circle/rooms/{wall|class}/messages {content, attachments} -> {message, messages}
 *   GET  /api/class-circle/messages?with=<peer> -> {messages}
 *   POST /api/class-circle/messages[?with=<peer>] {content, attachments, toId?} -> {message, messages}
 *   POST .../messages/{id}/recall -> {message, messages}
 *   GET  .../messages/{id}/attachments/{attachmentId} -> {attachment: {id, name, mime, data}}
 * A message: {id, author: {id, username}, fromId, content, attachments, createdAt, recalledAt, canRecall}.
 */
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

internal fun circleRoutes(server: ClassNoteServer) {
    val routes = server.routes
    /** "wall", "class:<classId>" or "private:<id>|<id>" -> messages, oldest first */
    val rooms = HashMap<String, MutableList<JSONObject>>()
    var next = 0
    val recallWindow = 2 * 60_000L

    fun classmates(call: Call, user: User) = call.state.users.values.filter { it.id != user.id && user.classId.isNotBlank() && it.classId == user.classId }

    fun roomKey(call: Call, user: User, room: String, peer: String?): String = when (room) {
        "wall" -> "wall"
        "class" -> if (user.classId.isBlank()) throw ApiError(403, "请先在账号页关联班级", "NO_CLASS") else "class:${user.classId}"
        "private" -> {
            val other = classmates(call, user).firstOrNull { it.id == peer } ?: throw ApiError(404, "联系人不存在", "NO_PEER")
            "private:" + listOf(user.id, other.id).sorted().joinToString("|")
        }
        else -> throw ApiError(404, "聊天室不存在", "NO_ROOM")
    }

    fun view(message: JSONObject, user: User) = JSONObject(message.toString()).put("canRecall",
        message.getString("fromId") == user.id && message.optLong("recalledAt") == 0L && System.currentTimeMillis() - message.getLong("createdAt") < recallWindow)

    fun list(key: String, user: User) = JSONObject().put("messages", JSONArray(rooms[key].orEmpty().map { view(it, user) }))

    fun post(call: Call, room: String, peer: String?): JSONObject {
        val user = call.user()
        val key = roomKey(call, user, room, peer)
        val content = call.body.optString("content").trim()
        val files = call.body.optJSONArray("attachments") ?: JSONArray()
        if (content.isEmpty() && files.length() == 0) throw ApiError(400, "消息不能为空", "EMPTY")
        if (content.length > 4000) throw ApiError(400, "消息过长", "TOO_LONG")
        val attachments = JSONArray()
        for (i in 0 until files.length()) files.getJSONObject(i).let {
            attachments.put(JSONObject().put("id", "a${i + 1}").put("name", it.optString("name", "附件"))
                .put("mime", it.optString("mime", "application/octet-stream")).put("data", it.getString("data")))
        }
        val message = JSONObject().put("id", "m${++next}").put("author", JSONObject().put("id", user.id).put("username", user.username))
            .put("fromId", user.id).put("content", content).put("attachments", attachments)
            .put("createdAt", System.currentTimeMillis()).put("recalledAt", 0L)
        rooms.getOrPut(key) { mutableListOf() } += message
        return list(key, user).put("message", view(message, user))
    }

    /** The user's message [id] in [room] (any private room of the user when room is "private"). */
    fun find(call: Call, user: User, room: String, id: String): Pair<String, JSONObject> {
        val keys = if (room == "private") rooms.keys.filter { it.startsWith("private:") && user.id in it.removePrefix("private:").split('|') }
        else listOf(roomKey(call, user, room, null))
        for (key in keys) rooms[key]?.firstOrNull { it.getString("id") == id }?.let { return key to it }
        throw ApiError(404, "消息不存在", "NO_MESSAGE")
    }

    fun recall(call: Call, room: String, id: String): JSONObject {
        val user = call.user()
        val (key, message) = find(call, user, room, id)
        if (!view(message, user).getBoolean("canRecall")) throw ApiError(403, "只能撤回两分钟内自己发送的消息", "RECALL")
        message.put("recalledAt", System.currentTimeMillis()).put("content", "").put("attachments", JSONArray())
        return list(key, user).put("message", view(message, user))
    }

    fun attachment(call: Call, room: String, id: String, attachmentId: String): JSONObject {
        val files = find(call, call.user(), room, id).second.getJSONArray("attachments")
        val file = (0 until files.length()).map { files.getJSONObject(it) }.firstOrNull { it.getString("id") == attachmentId }
            ?: throw ApiError(404, "附件不存在", "NO_ATTACHMENT")
        return JSONObject().put("attachment", file)
    }

    routes.get("/api/class-circle/people") { call ->
        val user = call.user()
        JSONObject().put("userId", user.id).put("people", JSONArray(classmates(call, user).map { JSONObject().put("id", it.id).put("username", it.username) }))
    }
    routes.get("/api/class-circle/rooms/([A-Za-z0-9_-]{1,150})/messages") { call -> call.user().let { list(roomKey(call, it, call.groups[0], null), it) } }
    routes.post("/api/class-circle/rooms/([A-Za-z0-9_-]{1,150})/messages") { call -> post(call, call.groups[0], null) }
    routes.get("/api/class-circle/messages") { call -> call.user().let { list(roomKey(call, it, "private", call.query["with"]), it) } }
    routes.post("/api/class-circle/messages") { call -> post(call, "private", call.body.optString("toId").ifBlank { call.query["with"] }) }
    routes.post("/api/class-circle/rooms/([A-Za-z0-9_-]{1,150})/messages/([A-Za-z0-9_-]+)/recall") { call -> recall(call, call.groups[0], call.groups[1]) }
    routes.post("/api/class-circle/messages/([A-Za-z0-9_-]+)/recall") { call -> recall(call, "private", call.groups[0]) }
    routes.get("/api/class-circle/rooms/([A-Za-z0-9_-]{1,150})/messages/([A-Za-z0-9_-]+)/attachments/([A-Za-z0-9_-]+)") { call ->
        attachment(call, call.groups[0], call.groups[1], call.groups[2])
    }
    routes.get("/api/class-circle/messages/([A-Za-z0-9_-]+)/attachments/([A-Za-z0-9_-]+)") { call -> attachment(call, "private", call.groups[0], call.groups[1]) }
}
