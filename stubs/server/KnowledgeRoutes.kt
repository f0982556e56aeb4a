/*
 * Stands for the cloud server's knowledge cards and card review (the pages assets/knowledge/index.html and
 * assets/review/index.html through the web bridge). The cards are those of seed/knowledge-cards.json, the
 * same the widget feed (KnowledgeWidgetRoutes.kt) shows; each user's progress and review sessions live here.
 *   GET  /api/knowledge/catalog -> {total, known, cards: [{id, name, verification, known}]}
 *   GET  /api/knowledge/cards/<id> -> {card: {id, name, question, answer, verification, known, reviews}}
 *   POST /api/knowledge/progress {cardId, known} -> {card}
 *   POST /api/knowledge/import/preview {name, text} -> {cards: [{name, question, answer}]}: the cards of a picked file, whose
 *        text is a JSON list of {name, question, answer} or an object holding one under "cards"
 *   POST /api/knowledge/import/commit {name, text} -> {total, known, due, sessions, added}: the file's cards join the user's catalog
 *   GET  /api/review/overview -> {total, known, due, sessions}
 *   GET  /api/review/decks -> {decks: [{id, name, count, due}]}: one deck of all cards, one of the verified ones
 *   POST /api/review/sessions {deckId} -> {session: {id, deckId, cards: [{id, name, question, answer}], answered, correct, finished}}:
 *        the deck's due cards (not yet known), or all of them when none is due
 *   POST /api/review/answer {sessionId, cardId, correct} -> {session}: a correct answer marks the card known, a wrong one not
 *   POST /api/review/finish {sessionId} -> {session, overview}
 */
package stubs.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal fun knowledgeRoutes(server: ClassNoteServer) {
    val routes = server.routes
    val seeded = JSONArray(File(server.dataDir, "seed/knowledge-cards.json").readText())
    val cards = (0 until seeded.length()).map { seeded.getJSONObject(it) }
    /** user id -> card id -> {known, reviews} */
    val progress = HashMap<String, HashMap<String, JSONObject>>()
    /** session id -> session, with the owner's id under "userId" */
    val sessions = HashMap<String, JSONObject>()
    /** user id -> the cards that user imported from files */
    val imported = HashMap<String, MutableList<JSONObject>>()

    fun mine(user: User) = progress.getOrPut(user.id) { HashMap() }
    fun all(user: User) = cards + imported[user.id].orEmpty()
    fun card(user: User, id: String) = all(user).firstOrNull { it.getString("id") == id } ?: throw ApiError(404, "知识卡不存在", "NO_CARD")
    fun known(user: User, id: String) = mine(user)[id]?.optBoolean("known") == true
    fun full(user: User, card: JSONObject) = JSONObject(card.toString()).put("known", known(user, card.getString("id")))
        .put("reviews", mine(user)[card.getString("id")]?.optInt("reviews") ?: 0)
    fun deck(id: String) = when (id) {
        "all" -> "全部知识卡" to cards
        "verified" -> "已核验知识卡" to cards.filter { it.optString("verification") == "verified" }
        else -> throw ApiError(404, "卡组不存在", "NO_DECK")
    }
    fun overview(user: User) = JSONObject().put("total", all(user).size).put("known", all(user).count { known(user, it.getString("id")) })
        .put("due", all(user).count { !known(user, it.getString("id")) }).put("sessions", sessions.values.count { it.getString("userId") == user.id && it.getBoolean("finished") })
    fun session(call: Call): JSONObject = call.user().let { user ->
        sessions[call.body.optString("sessionId")]?.takeIf { it.getString("userId") == user.id } ?: throw ApiError(404, "复习不存在", "NO_SESSION")
    }
    fun reply(session: JSONObject) = JSONObject(session.toString()).apply { remove("userId") }

    routes.get("/api/knowledge/catalog") { call ->
        val user = call.user()
        overview(user).put("cards", JSONArray(all(user).map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))
            .put("verification", it.optString("verification")).put("known", known(user, it.getString("id"))) }))
    }
    routes.get("/api/knowledge/cards/([a-zA-Z0-9_-]+)") { call -> JSONObject().put("card", call.user().let { full(it, card(it, call.groups[0])) }) }
    routes.post("/api/knowledge/progress") { call ->
        val user = call.user()
        val card = card(user, call.body.optString("cardId"))
        mine(user)[card.getString("id")] = JSONObject().put("known", call.body.optBoolean("known"))
            .put("reviews", mine(user)[card.getString("id")]?.optInt("reviews") ?: 0)
        JSONObject().put("card", full(user, card))
    }
    fun fileCards(call: Call): List<JSONObject> {
        val parsed = runCatching { JSONTokener(call.body.optString("text")).nextValue() }.getOrNull()
        val list = parsed as? JSONArray ?: (parsed as? JSONObject)?.optJSONArray("cards") ?: JSONArray()
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            .filter { card -> listOf("name", "question", "answer").all { card.optString(it).isNotBlank() } }
            .map { card -> JSONObject().put("name", card.getString("name")).put("question", card.getString("question")).put("answer", card.getString("answer")) }
            .ifEmpty { throw ApiError(400, "文件里没有可导入的知识卡", "NO_CARDS") }
    }
    routes.post("/api/knowledge/import/preview") { call -> call.user(); JSONObject().put("cards", JSONArray(fileCards(call))) }
    routes.post("/api/knowledge/import/commit") { call ->
        val user = call.user()
        val added = fileCards(call).map { it.put("id", "u-" + call.state.randomHex(6)).put("verification", "pending") }
        imported.getOrPut(user.id) { mutableListOf() } += added
        overview(user).put("added", added.size)
    }

    routes.get("/api/review/overview") { call -> overview(call.user()) }
    routes.get("/api/review/decks") { call ->
        val user = call.user()
        JSONObject().put("decks", JSONArray(listOf("all", "verified").map { id ->
            val (name, list) = deck(id)
            JSONObject().put("id", id).put("name", name).put("count", list.size).put("due", list.count { !known(user, it.getString("id")) })
        }))
    }
    routes.post("/api/review/sessions") { call ->
        val user = call.user()
        val list = deck(call.body.optString("deckId")).second
        val chosen = list.filter { !known(user, it.getString("id")) }.ifEmpty { list }
        val session = JSONObject().put("id", call.state.randomHex(8)).put("userId", user.id).put("deckId", call.body.optString("deckId"))
            .put("cards", JSONArray(chosen.map { JSONObject(it.toString()).apply { remove("verification") } }))
            .put("answered", JSONArray()).put("correct", 0).put("finished", false)
        sessions[session.getString("id")] = session
        JSONObject().put("session", reply(session))
    }
    routes.post("/api/review/answer") { call ->
        val user = call.user()
        val session = session(call)
        val id = call.body.optString("cardId")
        val answered = session.getJSONArray("answered")
        if (session.getBoolean("finished")) throw ApiError(409, "本次复习已结束", "FINISHED")
        if ((0 until session.getJSONArray("cards").length()).none { session.getJSONArray("cards").getJSONObject(it).getString("id") == id }) throw ApiError(404, "知识卡不在本次复习中", "NO_CARD")
        if ((0 until answered.length()).none { answered.getString(it) == id }) {
            val correct = call.body.optBoolean("correct")
            answered.put(id)
            if (correct) session.put("correct", session.getInt("correct") + 1)
            val reviews = (mine(user)[id]?.optInt("reviews") ?: 0) + 1
            mine(user)[id] = JSONObject().put("known", correct).put("reviews", reviews)
        }
        JSONObject().put("session", reply(session))
    }
    routes.post("/api/review/finish") { call ->
        val session = session(call).put("finished", true)
        JSONObject().put("session", reply(session)).put("overview", overview(call.user()))
    }
}
