/*
 * Stands for the cloud server's notice board and release channel:
 *   GET  /api/notices -> {items: [{id, title, body, createdAt, read}]}, newest first; the notices are seeded from
 *        seed/notices.json, "read" is kept per user
 *   POST /api/notices/<id>/read -> {id, read: true}; 404 for an unknown notice
 *   GET  /api/app/update -> {version, versionCode, build, channel, notes, url, sha256} of the release described by
 *        seed/release.json; url points at the plain download below, sha256 is computed from the file's bytes
 *   GET  /downloads/classnote-latest.apk (plain) -> the release file named in seed/release.json
 */
package stubs.server

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal fun noticeRoutes(server: ClassNoteServer) {
    val routes = server.routes
    val seeded = JSONArray(File(server.dataDir, "seed/notices.json").readText())
    val notices = (0 until seeded.length()).map { seeded.getJSONObject(it) }.sortedByDescending { it.optString("createdAt") }
    /** user id -> ids of the notices that user has read */
    val read = HashMap<String, MutableSet<String>>()

    routes.get("/api/notices") { call ->
        val seen = read[call.user().id].orEmpty()
        JSONObject().put("items", JSONArray(notices.map { JSONObject(it.toString()).put("read", it.getString("id") in seen) }))
    }
    routes.post("/api/notices/([A-Za-z0-9_-]{1,150})/read") { call ->
        val user = call.user()
        val id = call.groups[0]
        if (notices.none { it.getString("id") == id }) throw ApiError(404, "公告不存在", "NOT_FOUND")
        read.getOrPut(user.id) { mutableSetOf() } += id
        JSONObject().put("id", id).put("read", true)
    }

    val release = JSONObject(File(server.dataDir, "seed/release.json").readText())
    val apk = File(File(server.dataDir, "seed"), release.getString("file"))
    routes.get("/api/app/update") { _ ->
        val bytes = apk.readBytes()
        JSONObject().put("version", release.getString("version")).put("versionCode", release.getInt("versionCode"))
            .put("build", release.optString("build")).put("channel", release.optString("channel", "stable"))
            .put("notes", release.optString("notes")).put("url", "${server.url}/downloads/classnote-latest.apk")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    }
    routes.file("/downloads/classnote-latest\\.apk") { _ -> "application/vnd.android.package-archive" to apk.readBytes() }
}
