/*
 * Drives the knowledge, review and exams pages as their script would. Each test signs in through
 * the login page, opens the planner and has it navigate to one of these pages, then calls that
 * page's native object through PageBridge. Requests go through request, and the answer is read
 * back from the reply callback that the page receives. Offline storage is checked through
 * offlineWrite and offlineRead. The server stub is a field, so it exists before any rule runs.
 */
package com.velvatro.app.ui.components

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.velvatro.app.MainActivity
import com.velvatro.app.R
import com.velvatro.app.widget.KnowledgeWidget
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.velvatro.app.hostRules
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ClassNoteServer

/** The knowledge, review and exams pages, opened from the planner and driven through their ClassNoteNative object. */
@RunWith(RobolectricTestRunner::class)
class KnowledgePagesTest {
    private val server = ClassNoteServer.forTests()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val pages = PageBridge(compose) { compose.activity }

    @Before fun signIn() = pages.call(pages.web("login/index.html"), "login", "l", "student", "classnote-2026", true).let { }

    /**
     * The planner must be shown first because plannerNavigate is called on it; the method then
     * waits for the WebView whose URL ends in the target page.
     */
    private fun open(route: String, page: String): WebView =
        pages.web("planner/index.html").let { pages.call(it, "plannerNavigate", route); pages.web(page) }

    /**
     * Each call in a test passes its own id, because reply recognises the answer only by the id at
     * the start of the callback.
     */
    private fun request(web: WebView, id: String, route: String, method: String = "GET", body: String = ""): JSONObject? {
        pages.call(web, "request", id, route, method, body)
        // After the prefix the reply reads value, error, status). nextValue parses only the first
        // value, so a refused request whose value is null gives JSONObject.NULL, which as? turns
        // into null.
        return JSONTokener(pages.reply(web, id)).nextValue() as? JSONObject
    }

    @Test fun reviewAnswerIsRecordedThroughTheReviewPage() {
        val review = open("review", "review/index.html")
        // A session is started on the deck "verified". Its id and first card feed the answer and
        // finish calls, so the three requests must come in this order.
        val session = request(review, "s", "/api/review/sessions", "POST", """{"deckId":"verified"}""")!!.getJSONObject("session")
        val card = session.getJSONArray("cards").getJSONObject(0).getString("id")
        request(review, "a", "/api/review/answer", "POST", """{"sessionId":"${session.getString("id")}","cardId":"$card","correct":true}""")
        // One card answered correctly makes the finished overview count one known card.
        assertEquals(1, request(review, "f", "/api/review/finish", "POST", """{"sessionId":"${session.getString("id")}"}""")!!.getJSONObject("overview").getInt("known"))
        // AI chat jobs are for the knowledge and exams pages only.
        assertEquals(null, request(review, "j", "/api/ai/chat/jobs", "POST", """{"messages":[]}"""))
    }

    @Test fun knowledgeProgressRefreshesTheWidget() {
        // A widget instance is registered first, so the progress change has a widget to refresh.
        val widgets = shadowOf(AppWidgetManager.getInstance(compose.activity))
        widgets.createWidget(KnowledgeWidget::class.java, R.layout.widget_knowledge)
        val knowledge = open("knowledge", "knowledge/index.html")
        val jobs = compose.activity.getSystemService(JobScheduler::class.java)!!
        // Cancelling every job here means the job found below was scheduled by the progress POST
        // and not at start-up.
        jobs.cancelAll()
        request(knowledge, "p", "/api/knowledge/progress", "POST", """{"cardId":"k-rank","known":true}""")
        assertNotNull(jobs.getPendingJob(7402)) // the widget's fetch
        // Reading the same card back shows it as known, so the progress was stored and not only
        // signalled.
        assertTrue(request(knowledge, "c", "/api/knowledge/cards/k-rank")!!.getJSONObject("card").getBoolean("known"))
    }

    @Test fun cardsOfAPickedFileArePreviewedThenAddedToTheCatalog() {
        val knowledge = open("knowledge", "knowledge/index.html")
        // What the page sends for the picked file: its name and text.
        val file = JSONObject().put("name", "cards.json").put("text", """[{"name":"导数","question":"导数的定义？","answer":"差商的极限"},
            {"name":"定积分","question":"定积分的定义？","answer":"黎曼和的极限"}]""").toString()
        // The catalog size is read first, so the checks hold whatever the catalog already
        // contains.
        val total = request(knowledge, "c1", "/api/knowledge/catalog")!!.getInt("total")
        // Preview parses the two objects in the file's text without adding them; commit then
        // reports two added.
        assertEquals(2, request(knowledge, "p", "/api/knowledge/import/preview", "POST", file)!!.getJSONArray("cards").length())
        assertEquals(2, request(knowledge, "i", "/api/knowledge/import/commit", "POST", file)!!.getInt("added"))
        val catalog = request(knowledge, "c2", "/api/knowledge/catalog")!!
        assertEquals(total + 2, catalog.getInt("total"))
        // New cards are appended in file order: with a total of 10 they sit at indices 10 and 11.
        assertEquals(listOf("导数", "定积分"), catalog.getJSONArray("cards").let { cards -> (total until total + 2).map { cards.getJSONObject(it).getString("name") } })
    }

    @Test fun examListIsKeptOffline() {
        val exams = open("exams", "exams/index.html")
        // The stored text is an envelope of a timestamp "at" and a "value"; the read must return
        // the exact string that was written.
        val list = """{"at":1,"value":{"exams":[{"subject":"高数","date":"2027-01-10","done":false}]}}"""
        assertEquals(true, pages.call(exams, "offlineWrite", "exam-progress", list))
        assertEquals(list, pages.call(exams, "offlineRead", "exam-progress"))
    }
}
