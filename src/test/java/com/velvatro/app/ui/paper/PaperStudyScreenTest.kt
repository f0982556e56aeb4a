/*
 * Checks the paper study page end to end through its JavaScript bridge. First, a ticked task sent
 * as a PUT is echoed back into the page and is then read back from the cloud API. Second, an
 * export zip built from two GET replies is streamed through the begin, write and finish download
 * calls into a file chosen in the system save dialog. Sign-in happens before the content is set,
 * so the page's requests carry the saved session. Replies come back as evaluated JavaScript after
 * a delay, so each check first waits on the main thread.
 */
package com.velvatro.app.ui.paper

import com.velvatro.app.findWeb
import com.velvatro.app.hostRules
import com.velvatro.app.waitOnMain
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import kotlinx.coroutines.runBlocking
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.velvatro.app.ui.components.PageBridge
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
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
    /**
     * Only the chain is a JUnit rule, so the compose rule runs inside whatever chain hostRules
     * builds around it.
     */
    @get:Rule val rules: RuleChain = hostRules(compose)

    @Test fun aTickedTaskIsKeptOnTheServer() {
        ClassNoteServer.forTests()
        // The token is kept so that the direct API read further down uses the same account as the
        // page.
        val token = runBlocking { CloudApi.login("student", "classnote-2026") }
        CloudSession(compose.activity).save("student", token, "u-1001")
        compose.setContent { PaperStudyScreen(onBack = {}) }
        compose.waitForIdle()
        val web = shadowOf(findWeb(compose.activity.window.decorView))
        // Checking the loaded URL also confirms that findWeb located the web view that hosts the
        // page.
        assertEquals("https://appassets.androidplatform.net/assets/paper/index.html", web.lastLoadedUrl)

        // What the page's task checkbox sends through the bridge.
        val bridge = web.getJavascriptInterface("ClassNoteNative")
        // The four strings are the request id, route, method and body. The bridge object is typed
        // only as Any here, so the method is reached by reflection.
        bridge.javaClass.getMethod("request", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, "r1", "/api/papergame/state", "PUT", """{"state":{"done":["resnet-2"]}}""")
        // The reply is pushed into the page as JavaScript tagged with its request id, so the test
        // waits until the id appears.
        compose.waitOnMain(20_000) { web.lastEvaluatedJavascript.orEmpty().contains("\"r1\"") }
        assertEquals(true, web.lastEvaluatedJavascript.contains("""{"done":["resnet-2"]}"""))
        // Reading the state back with the same token shows that the server kept the tick, and that
        // it was not only echoed by the page.
        val state = runBlocking { CloudApi.call("/api/papergame/state", token = token) }.getJSONObject("state")
        assertEquals("[\"resnet-2\"]", state.getJSONArray("done").toString())

        // The page's export: a zip of the paper and its ticked tasks, handed over through the download calls.
        val pages = PageBridge(compose) { compose.activity }
        val page = findWeb(compose.activity.window.decorView)
        // Sends a GET with an empty body, then parses the reply stored under that id. Distinct ids
        // keep the two replies apart.
        fun get(id: String, route: String) = pages.call(page, "request", id, route, "GET", "").let { JSONTokener(pages.reply(page, id)).nextValue() as JSONObject }
        val paper = get("r2", "/api/papergame/papers/resnet").getJSONObject("paper")
        // Keeps only the task ticked earlier, so the exported tasks array has exactly one element,
        // which the last check reads.
        val tasks = get("r3", "/api/papergame/tasks/resnet").getJSONArray("tasks").let { all -> JSONArray((0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("id") == "resnet-2" }) }
        // The use block closes the ZipOutputStream, which finishes the archive before its bytes
        // are read.
        val zip = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("resnet.json")); it.write(JSONObject().put("paper", paper).put("tasks", tasks).toString().toByteArray()) } }
        assertEquals(true, pages.call(page, "beginDownload", "paper-1", "paper-export-resnet.zip"))
        // NO_WRAP keeps line breaks out of the Base64 text handed to the bridge.
        assertEquals(true, pages.call(page, "writeDownload", "paper-1", Base64.encodeToString(zip.toByteArray(), Base64.NO_WRAP)))
        // Finishing the transfer is what opens the save dialog that the next wait looks for.
        pages.call(page, "finishDownload", "paper-1")
        compose.waitOnMain { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val save = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals("paper-export-resnet.zip", save.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(compose.activity.cacheDir, "saved.zip")
        // Answering the dialog with a file URI in the cache directory gives the screen a target to
        // write the zip to.
        compose.runOnIdle { shadowOf(compose.activity).receiveResult(save, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        compose.waitOnMain { file.length() > 0 }
        val saved = ZipInputStream(file.inputStream()).use { it.nextEntry; JSONObject(it.readBytes().decodeToString()) }
        // The heading of the second section shows that the paper content survived the round trip.
        assertEquals("残差块", saved.getJSONObject("paper").getJSONArray("sections").getJSONObject(1).getString("heading"))
        assertEquals("resnet-2", saved.getJSONArray("tasks").getJSONObject(0).getString("id"))
    }
}
