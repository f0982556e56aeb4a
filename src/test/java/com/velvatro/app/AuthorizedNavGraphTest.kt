/*
 * Drives the signed-in navigation graph under Robolectric and checks that each route draws its own
 * screen. The rule chain from hostRules starts the stub server and saves a signed-in cloud session
 * before the compose rule launches its activity, so AppGraph composes as an authorized user.
 * Native screens are recognised by visible text or a content description through shows and
 * waitFor. Web-backed routes are recognised by the asset path their web view last loaded, through
 * webPage. The single test first reaches routes through the planner page's JavaScript bridge, then
 * reaches routes that carry arguments by calling nav.navigate directly.
 */
package com.velvatro.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.model.CourseEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class AuthorizedNavGraphTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The lambda runs in the outer rule's before step, so login against the stub server has
     * finished before anything composes; the session is saved under user id u-1001.
     */
    @get:Rule val rules: RuleChain = hostRules(compose) { app ->
        ClassNoteServer.forTests()
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
    }
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    /**
     * A node matches if its text contains the string or its content description equals it;
     * substring matching lets a short phrase find a longer label.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails the test if the text has not appeared within 15 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    /** The page the visible embedded web view loaded, or null when none is shown. */
    private fun webPage(): String? {
        compose.waitForIdle()
        // Any exception from findWeb becomes null. The URL is cut after "/assets/", so a page
        // loaded from .../assets/planner/index.html yields "planner/index.html".
        return runCatching { findWeb(compose.activity.window.decorView) }.getOrNull()?.let { shadowOf(it).lastLoadedUrl?.substringAfter("/assets/") }
    }

    private fun back() {
        // Back must be dispatched on the UI thread, and waitForIdle lets the popped destination
        // recompose before the next assertion.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test fun routesDrawTheirScreensFromTheGraph() {
        // Saves one course and reads back its generated id, which the course/, note/, handwriting/
        // and notes/ routes use later.
        val courseId = runBlocking { app.repository.saveCourse(CourseEntity(name = "数据结构", weeksCsv = "1,2,3", weeksSpec = "1-3周")); app.repository.getAllCourses().first().id }
        lateinit var nav: NavHostController
        // The controller is captured inside composition so the test can both drive and inspect the
        // back stack.
        compose.setContent { nav = rememberNavController(); AppGraph(Dest.Planner.route, nav) }
        assertEquals("planner/index.html", webPage())
        // The planner page opens the native screens through its bridge, as the user would.
        fun plannerNavigate(destination: String) {
            // Pops back to the planner but keeps it (inclusive is false), so each call starts from
            // the planner page whose web view holds the bridge.
            compose.runOnUiThread { nav.popBackStack(Dest.Planner.route, false) }
            compose.waitForIdle()
            val bridge = shadowOf(findWeb(compose.activity.window.decorView)).getJavascriptInterface("ClassNoteNative")
            // getJavascriptInterface returns a plain Object, so plannerNavigate is looked up and
            // called by reflection with the destination string.
            bridge.javaClass.getMethod("plannerNavigate", String::class.java).invoke(bridge, destination)
            compose.waitForIdle()
        }
        // Routes the planner links to: the native week grid and course list.
        plannerNavigate("home"); waitFor("下一周")
        // The "home" link resolves to Dest.Home's route.
        assertEquals(Dest.Home.route, nav.currentDestination?.route)
        plannerNavigate("courses"); waitFor("课程管理"); waitFor("数据结构")
        // Web-backed destinations are checked by the asset page they load, not by on-screen text.
        plannerNavigate("exams")
        assertEquals("exams/index.html", webPage())
        plannerNavigate("knowledge")
        assertEquals("knowledge/index.html", webPage())
        plannerNavigate("review")
        assertEquals("review/index.html", webPage())
        plannerNavigate("paper-study")
        assertEquals("paper/index.html", webPage())
        for ((destination, text) in listOf("account" to "账号与云端", "class-circle" to "还没有消息，发一条打个招呼吧", "ai-chat" to "今天想弄懂什么？",
                "app-update" to "应用更新", "vocabulary" to "每日词汇", "vocabulary-flashcards" to "点击卡片查看中文释义与例句", "vocabulary-wordbook" to "生词本",
                "math-lab" to "数学实验室", "all-notes" to "全部笔记", "import" to "导入课表", "settings/reminders" to "课前提醒", "admin" to "超级管理员", "campus-run" to "校园跑")) {
            // For each of these names, the destination string the planner passes is itself the
            // route, which is asserted once its screen text is visible.
            plannerNavigate(destination); waitFor(text)
            assertEquals(destination, nav.currentDestination?.route)
        }

        // Routes no planner link names are reached by navigate, with their arguments from the route.
        fun open(route: String) { compose.runOnUiThread { nav.navigate(route) }; compose.waitForIdle() }
        // The id argument is parsed from the path, and the detail screen must show the course
        // saved above.
        open("course/$courseId"); waitFor("课程详情"); waitFor("数据结构")
        open("note/$courseId/0"); waitFor("新建笔记")
        open("handwriting/$courseId/0"); waitFor("手写输入")
        open(Dest.Settings.route); waitFor("外观与动效")
        open(Dest.Notices.route); waitFor("通知公告")
        open("knowledge-card/ch3_intro")
        // The cardId argument is handed on to the knowledge page as its card query parameter.
        assertEquals("knowledge/index.html?card=ch3_intro", webPage())
        open("notes/$courseId"); waitFor("还没有笔记。点击右下角新建。"); waitFor("数据结构")
        back()
        // The back stack reports a destination by its route pattern with the placeholder, not by
        // the filled-in card id.
        assertEquals("knowledge-card/{cardId}", nav.currentDestination?.route)
        // "more" has no screen of its own: it hands over to the planner.
        open(Dest.More.route)
        // More hands over to the planner asynchronously, so this wait runs the main looper until
        // the planner is the current destination.
        compose.waitOnMain { nav.currentDestination?.route == Dest.Planner.route }
        assertEquals("planner/index.html", webPage())
    }
}
