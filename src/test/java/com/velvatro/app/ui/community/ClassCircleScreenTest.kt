package com.velvatro.app.ui.community

import com.velvatro.app.hostRules
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class ClassCircleScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun classMessageReachesTheClassmate() {
        val server = ClassNoteServer.forTests()
        server.state.users.values.forEach { it.classId = "c-1" }
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        compose.setContent { ClassCircleScreen(onBack = {}) }
        compose.onNodeWithText("班级").performClick()
        compose.waitUntil(20_000) { shows("还没有消息，发一条打个招呼吧") }

        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("明天交作业")) }
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(20_000) { shows("明天交作业") && !shows("还没有消息，发一条打个招呼吧") }

        // The classmate reads it from the class room, with its author.
        val token = runBlocking { CloudApi.login("admin", "classnote-admin") }
        val messages = runBlocking { CloudApi.call("/api/class-circle/rooms/class/messages", token = token) }.getJSONArray("messages")
        assertEquals(1, messages.length())
        assertEquals("明天交作业", messages.getJSONObject(0).getString("content"))
        assertEquals("student", messages.getJSONObject(0).getJSONObject("author").getString("username"))
    }
}
