package com.velvatro.app.ui.paper

import com.velvatro.app.findWeb
import com.velvatro.app.hostRules
import com.velvatro.app.waitOnMain
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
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
class PaperStudyScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = hostRules(compose)

    @Test fun aTickedTaskIsKeptOnTheServer() {
        ClassNoteServer.forTests()
        val token = runBlocking { CloudApi.login("student", "classnote-2026") }
        CloudSession(compose.activity).save("student", token, "u-1001")
        compose.setContent { PaperStudyScreen(onBack = {}) }
        compose.waitForIdle()
        val web = shadowOf(findWeb(compose.activity.window.decorView))
        assertEquals("https://appassets.androidplatform.net/assets/paper/index.html", web.lastLoadedUrl)

        // What the page's task checkbox sends through the bridge.
        val bridge = web.getJavascriptInterface("ClassNoteNative")
        bridge.javaClass.getMethod("request", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, "r1", "/api/papergame/state", "PUT", """{"state":{"done":["resnet-2"]}}""")
        compose.waitOnMain(20_000) { web.lastEvaluatedJavascript.orEmpty().contains("\"r1\"") }
        assertEquals(true, web.lastEvaluatedJavascript.contains("""{"done":["resnet-2"]}"""))
        val state = runBlocking { CloudApi.call("/api/papergame/state", token = token) }.getJSONObject("state")
        assertEquals("[\"resnet-2\"]", state.getJSONArray("done").toString())
    }
}
