/*
 * Stands for the cloud server's knowledge-card feed for the home-screen widget:
 *   GET /api/knowledge/widget -> {userId, updatedAt, items: [{id, name, question, answer, verification}]}: the cards
 *       of seed/knowledge-cards.json, verified cards first, for the signed-in user
 */
package stubs.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal fun knowledgeWidgetRoutes(server: ClassNoteServer) {
    val seeded = JSONArray(File(server.dataDir, "seed/knowledge-cards.json").readText())
    val cards = (0 until seeded.length()).map { seeded.getJSONObject(it) }.sortedBy { it.optString("verification") != "verified" }
    server.routes.get("/api/knowledge/widget") { call ->
        JSONObject().put("userId", call.user().id).put("updatedAt", System.currentTimeMillis()).put("items", JSONArray(cards))
    }
}
