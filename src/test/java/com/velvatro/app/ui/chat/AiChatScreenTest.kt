/*
 * Tests AiChatScreen against ClassNoteServer, whose chat answers restate the question. The first
 * test sends a question, checks that the exchange is stored as the account's chat history, then
 * swaps in a new CloudChatClient after a fresh login and expects the history to replace the lines
 * on screen. The second test inserts LaTeX from the ∑ editor dialog and sends it. It then plays
 * the renderer page's ready call and checks the JavaScript pushed to it, and finally copies the
 * answer to the clipboard. Both WebViews are exercised through their shadows, because Robolectric
 * has no engine to run the pages.
 */
package com.velvatro.app.ui.chat

import com.velvatro.app.findWeb
import com.velvatro.app.hostRules
import com.velvatro.app.waitOnMain
import com.velvatro.app.ui.components.PageBridge
import android.content.ClipboardManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class AiChatScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    /**
     * Matches by substring, so a prefix such as the restated question is enough.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The page the formula view's own client serves for the URL it loaded (the host has no engine to load it). */
    private fun served(web: WebView) = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
        // The request is a main-frame GET for the last loaded URL with no headers. If the client
        // returns null, !! fails the test.
        override fun getUrl() = Uri.parse(shadowOf(web).lastLoadedUrl); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    })!!.data.reader().readText()

    /** Calls the view's FormulaNative object as the page's script would. */
    private fun page(web: WebView, method: String, vararg args: Any) {
        val native = shadowOf(web).getJavascriptInterface("FormulaNative")
        // Takes the first public method with that name by reflection. Overloads are not told
        // apart, so args must fit the first match.
        native.javaClass.methods.first { it.name == method }.invoke(native, *args)
    }

    @Test fun questionGetsTheAnswerWhichStaysInTheHistory() {
        ClassNoteServer.forTests()
        val token = runBlocking { CloudApi.login("student", "classnote-2026") }
        CloudSession(app).save("student", token, "u-1001")
        // Holding the client in Compose state means that assigning a new one later recomposes the
        // screen with it.
        val client = mutableStateOf<ChatClient>(CloudChatClient(app))
        compose.setContent { AiChatScreen(AppViewModel(app), onBack = {}, client = client.value) }
        // The encrypted-channel notice showing is the sign that the screen finished loading.
        compose.waitUntil(20_000) { shows("对话通过加密通道发送") }

        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("什么是导数")) }
        compose.onNodeWithText("发").performClick()
        compose.waitUntil(20_000) { shows("你的问题是：什么是导数") }
        compose.onNodeWithText("什么是导数").assertExists()

        // The finished exchange is the account's chat history, which the screen restores next time.
        val history = runBlocking { CloudApi.chatHistory(token) }
        // History holds exactly two entries, the user's question then the assistant's answer, in
        // that order.
        assertEquals(listOf("user", "assistant"), (0 until history.length()).map { history.getJSONObject(it).getString("role") })

        // Signing in again while the screen is shown restores that history in place of the shown lines.
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        // The assignment is made inside runOnIdle, so it happens on the main thread while Compose
        // is idle, after the new session is saved.
        compose.runOnIdle { client.value = CloudChatClient(app) }
        compose.waitUntil(20_000) { shows("已载入云端最近对话") }
        // The history replaces the shown lines rather than being appended to them, so the answer
        // appears exactly once.
        assertEquals(1, compose.onAllNodes(hasText("你的问题是：什么是导数", substring = true)).fetchSemanticsNodes().size)
    }

    @Test fun formulaFromTheEditorIsAskedDrawnAndCopied() {
        ClassNoteServer.forTests()
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        compose.setContent { AiChatScreen(AppViewModel(app), onBack = {}) }
        compose.waitUntil(20_000) { shows("对话通过加密通道发送") }

        // The ∑ editor page is served, and its 插入 puts the LaTeX into the message box and closes.
        compose.onNodeWithText("∑").performClick()
        compose.waitOnMain { ShadowDialog.getLatestDialog() != null }
        val editor = findWeb(ShadowDialog.getLatestDialog().window!!.decorView)
        // The editor page is loaded from the appassets.androidplatform.net host, and served then
        // checks that its script calls FormulaNative.insert.
        assertEquals("https://appassets.androidplatform.net/assets/formula/index.html", shadowOf(editor).lastLoadedUrl)
        assertTrue(served(editor).contains("FormulaNative.insert("))
        // The escaped dollars give the LaTeX text $x^2$, which insert places in the message box
        // before the dialog closes.
        page(editor, "insert", "\$x^2\$")
        compose.waitOnMain { shows("\$x^2\$") && !ShadowDialog.getLatestDialog().isShowing }

        // The answer restates it; being a formula, it is handed to the served renderer once the page is ready.
        compose.onNodeWithText("发").performClick()
        compose.waitUntil(20_000) { shows("📋 复制") }
        // "$x^2$" is five characters ($, x, ^, 2, $), which gives the count the answer reports
        // after a newline.
        val answer = "你的问题是：\$x^2\$\n（共 5 个字）"
        val renderer = PageBridge(compose) { compose.activity }.web("formula/render.html")
        assertTrue(served(renderer).contains("window.setFormulaText = "))
        page(renderer, "ready")
        // The answer is passed as a quoted literal with the newline escaped as \n. The ?. means
        // the call does nothing if setFormulaText is not yet defined, which is why it waits for
        // ready.
        compose.waitOnMain { shadowOf(renderer).lastEvaluatedJavascript == "window.setFormulaText?.(\"你的问题是：\$x^2\$\\n（共 5 个字）\")" }

        compose.onNodeWithText("📋 复制").performScrollTo().performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        compose.waitOnMain { clipboard.hasPrimaryClip() }
        assertEquals(answer, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // For this answer no save-analysis action is offered.
        assertEquals(false, shows("保存解析"))
    }
}
