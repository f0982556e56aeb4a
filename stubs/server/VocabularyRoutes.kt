/*
 * Stands for the cloud server's daily vocabulary service (VocabularyScreen, the flashcards, the widget).
 * The words are seeded from seed/vocabulary.json; each user's plan, today's batch and marks live here.
 *   GET  /api/vocabulary/today[?refresh=true] -> payload (refresh=true moves on to a new batch)
 *   POST /api/vocabulary/refresh -> payload of a new batch
 *   PUT  /api/vocabulary/settings {dailyCount (5..50), level (CET4|CET6)} -> payload of a batch from the new plan
 *   POST /api/vocabulary/progress {word, known, rating} -> payload; the word joins the user's wordbook
 *   POST /api/vocabulary/story {words?} -> {story: {title, english, chinese, focus: [{word, meaning, context}]}},
 *        put together from the batch's (or the given) words' own examples: the AI writer is not rebuilt
 *   GET  /vocabulary-audio/<word>.mp3 (plain) -> a silent MP3 as long as the word (the recordings are not rebuilt)
 * payload = {level, dailyCount, learned, total, words: [{word, phonetic, partOfSpeech, meaning, parts, root, memory,
 *            family, example, exampleZh, audioPath, status: {known, rating}}], wordbook: [word]}
 */
package stubs.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal fun vocabularyRoutes(server: ClassNoteServer) {
    val routes = server.routes
    val seeded = JSONArray(File(server.dataDir, "seed/vocabulary.json").readText())
    val words = (0 until seeded.length()).map { seeded.getJSONObject(it) }

    class Plan(var level: String = "CET4", var dailyCount: Int = 15, var batch: List<String> = emptyList()) {
        val marks = LinkedHashMap<String, JSONObject>()
    }
    val plans = HashMap<String, Plan>()

    fun pool(plan: Plan) = words.filter { it.getString("level") == plan.level }

    /** The next dailyCount words of the level, unknown ones first, starting after the current batch. */
    fun nextBatch(plan: Plan) {
        val pool = pool(plan)
        val start = plan.batch.lastOrNull()?.let { last -> pool.indexOfFirst { it.getString("word") == last } + 1 } ?: 0
        val rotated = (pool.drop(start) + pool.take(start)).map { it.getString("word") }
        plan.batch = rotated.sortedBy { plan.marks[it]?.optBoolean("known") == true }.take(plan.dailyCount)
    }

    fun plan(call: Call): Plan = plans.getOrPut(call.user().id) { Plan() }.also { if (it.batch.isEmpty()) nextBatch(it) }

    fun payload(plan: Plan): JSONObject {
        val batch = plan.batch.mapNotNull { word -> words.firstOrNull { it.getString("word") == word } }
        val items = batch.map { seed ->
            val word = seed.getString("word")
            val mark = plan.marks[word]
            JSONObject(seed.toString()).apply { remove("level"); remove("audio") }
                .put("audioPath", if (seed.optBoolean("audio")) "/vocabulary-audio/$word.mp3" else "")
                .put("status", JSONObject().put("known", mark?.optBoolean("known") == true).put("rating", mark?.optString("rating").orEmpty()))
        }
        return JSONObject().put("level", plan.level).put("dailyCount", plan.dailyCount)
            .put("learned", items.count { it.getJSONObject("status").getBoolean("known") }).put("total", items.size)
            .put("words", JSONArray(items)).put("wordbook", JSONArray(plan.marks.keys.toList()))
    }

    routes.get("/api/vocabulary/today") { call ->
        val plan = plan(call)
        if (call.query["refresh"] == "true") nextBatch(plan)
        payload(plan)
    }
    routes.post("/api/vocabulary/refresh") { call -> payload(plan(call).also { nextBatch(it) }) }
    routes.put("/api/vocabulary/settings") { call ->
        val plan = plan(call)
        val count = call.body.optInt("dailyCount", plan.dailyCount)
        val level = call.body.optString("level", plan.level)
        if (count !in 5..50) throw ApiError(400, "每日单词数应在 5 到 50 之间", "DAILY_COUNT")
        if (level !in listOf("CET4", "CET6")) throw ApiError(400, "不支持的词汇等级", "LEVEL")
        val changed = level != plan.level || count != plan.dailyCount
        plan.level = level
        plan.dailyCount = count
        if (changed) { plan.batch = emptyList(); nextBatch(plan) }
        payload(plan)
    }
    routes.post("/api/vocabulary/progress") { call ->
        val plan = plan(call)
        val word = call.body.optString("word")
        if (words.none { it.getString("word") == word }) throw ApiError(404, "单词不存在", "NO_WORD")
        plan.marks[word] = JSONObject().put("known", call.body.optBoolean("known")).put("rating", call.body.optString("rating"))
            .put("at", System.currentTimeMillis())
        payload(plan)
    }
    routes.post("/api/vocabulary/story") { call ->
        val plan = plan(call)
        val asked = call.body.optJSONArray("words")?.let { array -> (0 until array.length()).map { array.optString(it) } }
        val focus = (asked ?: plan.batch).mapNotNull { word -> words.firstOrNull { it.getString("word") == word } }.take(5)
        if (focus.isEmpty()) throw ApiError(400, "今天还没有单词可以编故事", "NO_WORDS")
        JSONObject().put("story", JSONObject()
            .put("title", "今日词汇故事：" + focus.joinToString("、") { it.getString("word") })
            .put("english", focus.joinToString(" ") { it.getString("example") })
            .put("chinese", focus.joinToString("") { it.getString("exampleZh") })
            .put("focus", JSONArray(focus.map { JSONObject().put("word", it.getString("word")).put("meaning", it.getString("meaning")).put("context", it.getString("example")) })))
    }
    routes.file("/vocabulary-audio/([a-z-]+)\\.mp3") { call ->
        val word = words.firstOrNull { it.getString("word") == call.groups[0] && it.optBoolean("audio") } ?: throw ApiError(404, "发音文件不存在", "NOT_FOUND")
        // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz frames with empty side info decode as silence; ~0.1 s per letter.
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }
        "audio/mpeg" to ByteArray(frame.size * 4 * word.getString("word").length) { frame[it % frame.size] }
    }
}
