/*
 * Checks in one signed-in MainActivity that one-shot request values set by a widget, a
 * notification or an incoming file open their screen and are reset afterwards, so each request is
 * handled only once. Web-backed screens are awaited through PageBridge by their asset page, and
 * native ones by visible text. Back navigation, activity recreation and a view-model save follow,
 * checking that each request adds one back-stack entry, that recreation reopens nothing, and that
 * the save's message appears on screen.
 */
package com.velvatro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.velvatro.app.data.model.ScheduleMetaEntity
import com.velvatro.app.notice.AppNotices
import com.velvatro.app.planner.PlannerIncoming
import com.velvatro.app.reminder.CourseReminders
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.ui.components.PageBridge
import com.velvatro.app.ui.update.AppUpdates
import com.velvatro.app.widget.KnowledgeWidget
import com.velvatro.app.widget.KnowledgeWidgetTarget
import java.io.ByteArrayInputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ClassNoteServer

/** Issue 5: widget, notification and incoming-file requests open their screen in the signed-in shell once; view-model messages show as snackbars. */
@RunWith(RobolectricTestRunner::class)
class OneShotRequestsTest {
    /**
     * As a field initializer this starts the stub server before the compose rule launches the
     * activity.
     */
    private val server = ClassNoteServer.forTests()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val pages = PageBridge(compose) { compose.activity }

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun requestsNavigateOnceAndMessagesShowAsSnackbars() {
        // Submits the login page through the bridge with the stub server's student account, which
        // brings the shell up on the planner.
        pages.call(pages.web("login/index.html"), "login", "l", "student", "classnote-2026", true)
        pages.web("planner/index.html")
        KnowledgeWidget.open.value = KnowledgeWidgetTarget("ch3_intro", false)
        pages.web("knowledge/index.html?card=ch3_intro")
        // The shell clears the request once it has handled it, which keeps it from reopening the
        // page on the next recomposition.
        assertNull(KnowledgeWidget.open.value)
        AppUpdates.openPage.value = true
        waitFor("服务器版本 1.9.0")
        assertFalse(AppUpdates.openPage.value)
        AppNotices.openPage.value = true
        waitFor("通知公告")
        assertFalse(AppNotices.openPage.value)
        // Back leaves the notices for the update page: each request added one entry.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("服务器版本 1.9.0")
        CourseReminders.openSchedule.value = true
        pages.web("planner/index.html")
        assertFalse(CourseReminders.openSchedule.value)

        AppUpdates.openPage.value = true
        waitFor("服务器版本 1.9.0")
        // Robolectric's shadow resolver serves a minimal calendar body for this content URI, so
        // PlannerIncoming can read the file without a real provider.
        val uri = Uri.parse("content://com.example.files/plan.ics")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".toByteArray()))
        PlannerIncoming.accept(compose.activity, Intent(Intent.ACTION_VIEW, uri))
        pages.web("planner/index.html")
        // A recreated shell stays where the user was: the file taken before opens nothing again.
        AppUpdates.openPage.value = true
        waitFor("服务器版本 1.9.0")
        // After recreation the update page must still be showing, and the file taken earlier must
        // not navigate again.
        compose.activityRule.scenario.recreate()
        waitFor("服务器版本 1.9.0")
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("服务器版本 1.9.0", substring = true)).fetchSemanticsNodes().isNotEmpty())

        // Saves through the activity-scoped view model; its result message must reach the screen
        // as text.
        ViewModelProvider(compose.activity)[AppViewModel::class.java].saveScheduleMeta(ScheduleMetaEntity(currentWeekOverride = 3))
        waitFor("学期设置已保存")
    }
}
