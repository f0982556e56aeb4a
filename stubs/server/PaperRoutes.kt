/*
 * Stands for the cloud server's paper study endpoints (the page assets/paper/index.html through the web
 * bridge). The papers and their reading tasks are seeded from seed/papers.json; each user's ticked tasks
 * live here.
 *   GET /api/papergame/identity -> {id, username}
 *   GET /api/papergame/papers -> {papers: [{id, title, authors, year, taskIds}]}
 *   GET /api/papergame/papers/<id> -> {paper: {id, title, authors, year, abstract, sections: [{heading, text}]}}
 *   GET /api/papergame/tasks/<paper id> -> {tasks: [{id, text}]}
 *   GET /api/papergame/state -> {state: {done: [task id]}}
 *   PUT /api/papergame/state {state: {done}} -> {state}; ids of unknown tasks are dropped
 */
package stubs.server

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal fun paperRoutes(server: ClassNoteServer) {
    val routes = server.routes
    val seeded = JSONArray(File(server.dataDir, "seed/papers.json").readText())
    val papers = (0 until seeded.length()).map { seeded.getJSONObject(it) }
    fun tasks(paper: JSONObject) = paper.getJSONArray("tasks").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    val taskIds = papers.flatMap { paper -> tasks(paper).map { it.getString("id") } }.toSet()
    /** user id -> ids of the tasks that user has ticked */
    val done = HashMap<String, List<String>>()

    fun paper(call: Call): JSONObject = call.user().let { papers.firstOrNull { it.getString("id") == call.groups[0] } }
        ?: throw ApiError(404, "论文不存在", "NO_PAPER")
    fun state(user: User) = JSONObject().put("done", JSONArray(done[user.id].orEmpty()))

    routes.get("/api/papergame/identity") { call -> call.user().let { JSONObject().put("id", it.id).put("username", it.username) } }
    routes.get("/api/papergame/papers") { call ->
        call.user()
        JSONObject().put("papers", JSONArray(papers.map { paper ->
            JSONObject().put("id", paper.getString("id")).put("title", paper.getString("title")).put("authors", paper.getString("authors"))
                .put("year", paper.getInt("year")).put("taskIds", JSONArray(tasks(paper).map { it.getString("id") }))
        }))
    }
    routes.get("/api/papergame/papers/([A-Za-z0-9_.%-]+)") { call ->
        JSONObject().put("paper", JSONObject(paper(call).toString()).apply { remove("tasks") })
    }
    routes.get("/api/papergame/tasks/([A-Za-z0-9_.%-]+)") { call -> JSONObject().put("tasks", JSONArray(tasks(paper(call)))) }
    routes.get("/api/papergame/state") { call -> JSONObject().put("state", state(call.user())) }
    routes.put("/api/papergame/state") { call ->
        val user = call.user()
        val sent = call.body.optJSONObject("state")?.optJSONArray("done") ?: throw ApiError(400, "缺少进度", "STATE")
        done[user.id] = (0 until sent.length()).map { sent.optString(it) }.filter { it in taskIds }.distinct()
        JSONObject().put("state", state(user))
    }
}
