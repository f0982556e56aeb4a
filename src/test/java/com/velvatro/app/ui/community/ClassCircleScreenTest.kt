/*
 * Tests ClassCircleScreen with every seeded user put in class c-1 and the student signed in. One
 * test posts to the class room and reads the message back as admin. The other checks that a
 * private message needs a chosen classmate, then sends a picked image. A fake gallery provider
 * supplies its display name, and the picker result is replayed by hand. The test reads the
 * attachment back through the server and opens it. Server reads use CloudApi.call with the admin's
 * own token, so they show what the classmate receives.
 */
package com.velvatro.app.ui.community

import com.velvatro.app.hostRules
import com.velvatro.app.waitOnMain
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayInputStream
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class ClassCircleScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Matches whole text, unlike the substring checks in other screens, so the placeholder must
     * match exactly.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Everyone in one class; the student signed in, on the class circle. */
    private fun openAsStudent(): ClassNoteServer {
        val server = ClassNoteServer.forTests()
        // Giving every user the same classId makes student and admin classmates, so each can reach
        // the other.
        server.state.users.values.forEach { it.classId = "c-1" }
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        compose.setContent { ClassCircleScreen(onBack = {}) }
        return server
    }

    @Test fun classMessageReachesTheClassmate() {
        openAsStudent()
        compose.onNodeWithText("班级").performClick()
        compose.waitUntil(20_000) { shows("还没有消息，发一条打个招呼吧") }

        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("明天交作业")) }
        compose.onNodeWithText("发送").performClick()
        // The message showing and the empty-room placeholder going away together show that the
        // list was reloaded with the sent message.
        compose.waitUntil(20_000) { shows("明天交作业") && !shows("还没有消息，发一条打个招呼吧") }

        // The classmate reads it from the class room, with its author.
        val token = runBlocking { CloudApi.login("admin", "classnote-admin") }
        // The admin's token reads the class room, where exactly one message must be present, with
        // the student as author.
        val messages = runBlocking { CloudApi.call("/api/class-circle/rooms/class/messages", token = token) }.getJSONArray("messages")
        assertEquals(1, messages.length())
        assertEquals("明天交作业", messages.getJSONObject(0).getString("content"))
        assertEquals("student", messages.getJSONObject(0).getJSONObject("author").getString("username"))
    }

    @Test fun privateMessageWaitsForAClassmateAndAPickedImageKeepsItsName() {
        val server = openAsStudent()
        compose.onNodeWithText("私聊").performClick()
        compose.waitUntil(20_000) { shows("选择同学") }

        // With no classmate chosen there is no one to send to.
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("在吗")) }
        // Text alone is not enough; the send button stays disabled until a classmate is chosen.
        compose.onNodeWithText("发送").assertIsNotEnabled()
        compose.onNodeWithText("选择同学").performClick()
        compose.onNodeWithText("admin").performClick()

        // The picked whiteboard-0607.png goes out under its own name, as the JPEG it is re-encoded to.
        compose.onNodeWithContentDescription("添加附件").performClick()
        val activity = compose.activity
        // The gallery hands back a numbered content URI; its provider knows the file's display name.
        val picked = Uri.parse("content://gallery/images/2001")
        // The "gallery" authority answers any query with one row whose DISPLAY_NAME is the picked
        // name, reports image/png, and ignores writes.
        ShadowContentResolver.registerProviderInternal("gallery", object : ContentProvider() {
            override fun onCreate() = true; override fun getType(uri: Uri) = "image/png"; override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0; override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
            override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("whiteboard-0607.png")) }
        })
        // The stream behind the picked URI yields three bytes.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // Takes the intent the screen started for a result and hands it back with RESULT_OK and
        // the picked URI as data. runOnIdle delivers it on the main thread.
        compose.runOnIdle { shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        // The displayed name keeps the base name but ends in .jpg, the format the image is
        // re-encoded to.
        compose.waitOnMain { shows("whiteboard-0607.jpg") }
        compose.onNodeWithText("发送").performClick()
        // The "打开" button appears once the attachment has been sent.
        compose.waitOnMain(20_000) { shows("打开") }
        val admin = runBlocking { CloudApi.login("admin", "classnote-admin") }
        // From the admin's side, with=u-1001 selects the private conversation with the student.
        val messages = runBlocking { CloudApi.call("/api/class-circle/messages?with=u-1001", token = admin) }.getJSONArray("messages")
        assertEquals(1, messages.length())
        val sent = messages.getJSONObject(0).getJSONArray("attachments").getJSONObject(0)
        assertEquals("whiteboard-0607.jpg" to "image/jpeg", sent.getString("name") to sent.getString("mime"))

        // Clears the picker launch, so the next started activity seen is the one the open tap
        // starts.
        shadowOf(activity).clearNextStartedActivities()
        compose.onNodeWithText("打开").performClick()
        compose.waitOnMain { shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent carries the view intent in EXTRA_INTENT, and that inner intent has
        // the image/jpeg type.
        assertEquals("image/jpeg", shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    }
}
