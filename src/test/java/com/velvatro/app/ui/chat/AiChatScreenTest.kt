package com.velvatro.app.ui.chat

import com.velvatro.app.hostRules
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class AiChatScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test fun questionGetsTheAnswerWhichStaysInTheHistory() {
        ClassNoteServer.forTests()
        val token = runBlocking { CloudApi.login("student", "classnote-2026") }
        CloudSession(app).save("student", token, "u-1001")
        compose.setContent { AiChatScreen(AppViewModel(app), onBack = {}) }
        compose.waitUntil(20_000) { shows("对话通过加密通道发送") }

        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("什么是导数")) }
        compose.onNodeWithText("发").performClick()
        compose.waitUntil(20_000) { shows("你的问题是：什么是导数") }
        compose.onNodeWithText("什么是导数").assertExists()

        // The finished exchange is the account's chat history, which the screen restores next time.
        val history = runBlocking { CloudApi.chatHistory(token) }
        assertEquals(listOf("user", "assistant"), (0 until history.length()).map { history.getJSONObject(it).getString("role") })
    }
}
