/*
 * Exercises the planner page's WebView after sign-in. It covers which URLs its WebViewClient
 * serves from app assets, the native object's request proxy and offline cache, cloud sync with a
 * conflict, navigation to native screens, file exports answered through a document picker, and a
 * calendar file handed over once. Calls go through PageBridge, which invokes native methods by
 * name and argument count and waits for the page's reply callback. Tests that write files wait for
 * the picker activity the call starts, then answer it with a file in the cache directory.
 */
package com.velvatro.app.ui.components

import com.velvatro.app.waitOnMain
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.MainActivity
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import com.velvatro.app.data.model.CourseEntity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.velvatro.app.planner.PlannerIncoming
import com.velvatro.app.planner.PlannerSnapshot
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

/**
 * A minimal GET request for calling the client's callbacks directly. It counts as a subresource
 * unless mainFrame is set, and it carries no headers.
 */
private class Get(private val url: String, private val mainFrame: Boolean = false) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Issue 6: signed in, the planner page in the app's NavHost, driven through its ClassNoteNative object. */
@RunWith(RobolectricTestRunner::class)
class PlannerBridgeTest {
    private val server = ClassNoteServer.forTests()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val pages = PageBridge(compose) { compose.activity }
    /**
     * Set in signIn, once the login page has moved on to the planner.
     */
    private lateinit var planner: WebView

    @Before fun signIn() {
        pages.call(pages.web("login/index.html"), "login", "l", "student", "classnote-2026", true)
        planner = pages.web("planner/index.html")
    }

    @Test fun assetClientServesPagesAndRefusesTheRest() {
        val client = planner.webViewClient
        val asset = "https://appassets.androidplatform.net"
        // Pages under /assets/ on the asset host are served from the app's assets, and the planner
        // page must contain its own call to plannerNavigate.
        val page = client.shouldInterceptRequest(planner, Get("$asset/assets/planner/index.html", true))!!
        assertTrue(page.data.reader().readText().contains("ClassNoteNative.plannerNavigate"))
        assertEquals("text/javascript", client.shouldInterceptRequest(planner, Get("$asset/assets/bridge.js"))!!.mimeType)
        // Inside the asset host an unknown file gets a 404 response. A path that climbs out of
        // assets with .. is not intercepted at all; null lets the WebView load it itself.
        assertEquals(404, client.shouldInterceptRequest(planner, Get("$asset/missing.js"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(planner, Get("$asset/assets/../AndroidManifest.xml")))
        // From other hosts a script is answered with 403 and an image passes through. Top-level
        // navigation away from the asset host is overridden (true), and navigation to a page on it
        // is not.
        assertEquals(403, client.shouldInterceptRequest(planner, Get("https://cdn.example.com/lib.js"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(planner, Get("https://cdn.example.com/photo.png")))
        assertTrue(client.shouldOverrideUrlLoading(planner, Get("https://example.com/", true)))
        assertFalse(client.shouldOverrideUrlLoading(planner, Get("$asset/assets/planner/index.html", true)))
    }

    @Test fun requestProxiesAllowedRoutesOnly() {
        // An allowed route returns its JSON as the reply's first value, and the planner snapshot
        // is written as a side effect.
        pages.call(planner, "request", "p", "/api/me/planner", "GET", "")
        assertTrue(pages.reply(planner, "p").startsWith("{\"personal\""))
        assertNotNull(PlannerSnapshot.read(compose.activity))
        // A route outside the allowed list gets null as its value and an error message as the
        // second argument.
        pages.call(planner, "request", "a", "/api/admin/users", "GET", "")
        assertTrue(pages.reply(planner, "a").startsWith("null, \"请求地址不支持"))
    }

    @Test fun offlineCacheRoundTripsAllowedKeys() {
        val envelope = """{"at":1,"value":{"tasks":[]}}"""
        // Entries are keyed by route. The cache returns the exact envelope that was written, and
        // write reports false for a route it refuses.
        assertEquals(true, pages.call(planner, "offlineWrite", "/api/me/study-workspace", envelope))
        assertEquals(envelope, pages.call(planner, "offlineRead", "/api/me/study-workspace"))
        assertEquals(false, pages.call(planner, "offlineWrite", "/api/admin/users", envelope))
    }

    @Test fun syncReportsConflictAndResolvesIt() {
        val app = compose.activity.application as ClassNoteApp
        // The token is read before the syncs so that the other device's PUT below uses the same
        // account.
        val token = CloudSession(app).token!!
        // The shell imports the sample into the empty timetable; its import and push end first.
        compose.waitOnMain { CloudSync.scheduleStatus.value.startsWith("个人课表有新修改") }
        compose.waitOnMain { !CloudSync.scheduleStatus.value.startsWith("个人课表有新修改") }
        // The first sync settles the cloud copy; the PUT below expects the server to be at
        // revision 1.
        pages.call(planner, "syncPlannerCloud", "s1", "")
        pages.reply(planner, "s1")
        // Another device pushes over revision 1 while this one edits its copy of the same course.
        val other = JSONObject(runBlocking { CloudSync(app).scheduleJson() }.toString())
        val entry = other.getJSONArray("entries").getJSONObject(0).put("location", "E101")
        // Finds the local course that matches the cloud entry's name, day and start period; single
        // fails if there is none or more than one.
        fun edited() = runBlocking { app.repository.getAllCourses() }.single { it.name == entry.getString("name") && it.dayOfWeek == entry.getInt("dayOfWeek") && it.startPeriod == entry.getInt("startPeriod") }
        runBlocking {
            CloudApi.call("/api/me/schedule", "PUT", JSONObject().put("schedule", other).put("expectedRevision", 1).put("requestId", "phone-2"), token)
            // The local edit changes a different field of the same course, so local and cloud now
            // differ in different ways.
            app.repository.saveCourse(edited().copy(teacher = "吴老师"))
        }
        pages.call(planner, "syncPlannerCloud", "s2", "")
        // Both sides have changed since the last sync, so the sync reply flags a conflict instead
        // of finishing.
        assertTrue(pages.reply(planner, "s2").contains("\"conflict\":true"))
        // Passing "cloud" resolves the conflict by keeping the cloud copy, so the local course
        // takes the other device's room.
        pages.call(planner, "syncPlannerCloud", "s3", "cloud")
        pages.reply(planner, "s3")
        assertEquals("E101", edited().location)
    }

    @Test fun navigateOpensNativeScreen() {
        // An unknown route comes first. The courses screen must still open after it, which its
        // title text shows.
        pages.call(planner, "plannerNavigate", "nowhere")
        pages.call(planner, "plannerNavigate", "courses")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("课程管理").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Called after the export call. It waits for the activity started for a result, checks that it
     * is a create-document picker, answers with a cache file's URI and waits until the app has
     * written to that file.
     */
    private fun answerPicker(name: String): File {
        val activity = compose.activity
        val file = File(activity.cacheDir, name)
        compose.waitOnMain { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        // runOnIdle delivers the result on the main thread once Compose is idle.
        compose.runOnIdle { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        compose.waitOnMain { file.length() > 0 }
        return file
    }

    @Test fun exportWritesIcsThroughPicker() {
        // The CRLF line ends must come back unchanged in the written file.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n"
        pages.call(planner, "exportCalendar", ics, false)
        assertEquals(ics, answerPicker("plan.ics").readText())
    }

    @Test fun downloadWritesZipThroughPicker() {
        val bytes = byteArrayOf(0x50, 0x4b, 3, 4, 1, 2, 3)
        // The download is streamed: begin opens it under the id d1, each write adds one Base64
        // chunk, and finish hands it to the picker.
        assertEquals(true, pages.call(planner, "beginDownload", "d1", "notes.zip"))
        assertEquals(true, pages.call(planner, "writeDownload", "d1", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        pages.call(planner, "finishDownload", "d1")
        assertTrue(bytes.contentEquals(answerPicker("notes.zip").readBytes()))
        // Once finished, the id no longer takes chunks, so this write is refused.
        assertEquals(false, pages.call(planner, "writeDownload", "d1", "AA=="))
    }

    @Test fun incomingCalendarIsTakenOnce() {
        val uri = Uri.parse("content://com.example.files/plan.ics")
        val ics = "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n"
        // The content resolver is given the bytes for this URI, so accepting a VIEW intent for it
        // can read the file.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ics.toByteArray()))
        val before = PlannerIncoming.revision.value
        PlannerIncoming.accept(compose.activity, Intent(Intent.ACTION_VIEW, uri))
        // accept reads the file asynchronously; the change in revision shows the file has been
        // taken in.
        compose.waitOnMain { PlannerIncoming.revision.value != before }
        // takePlannerImport hands the text over once and returns an empty string after that.
        assertEquals(ics, pages.call(planner, "takePlannerImport"))
        assertEquals("", pages.call(planner, "takePlannerImport"))
    }
}
