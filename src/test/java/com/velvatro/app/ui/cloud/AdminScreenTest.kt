/*
 * Runs the Admin destination of AppGraph as the seeded admin, with one course already saved on the
 * phone. The setup logs in, fetches the snapshot and attaches it through CloudSync, saves the
 * session under the snapshot's user id, then saves the course through the repository. One test
 * publishes that timetable as a named class and, through a tap made while publishing runs, checks
 * that only one class appears on the server. The other opens the student from the user list.
 */
package com.velvatro.app.ui.cloud

import com.velvatro.app.AppGraph
import com.velvatro.app.hostRules
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.Dest
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import com.velvatro.app.data.model.CourseEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ClassNoteServer

/** The admin console, signed in as the seed's admin: the phone's timetable is published as a class. */
@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    private val compose = createComposeRule()
    /**
     * This block is passed to hostRules with the app and runs as part of the rule chain, so the
     * session and course exist before setContent shows the screen.
     */
    @get:Rule val rules: RuleChain = hostRules(compose) { app ->
        ClassNoteServer.forTests()
        runBlocking {
            val token = CloudApi.login("admin", "classnote-admin")
            val snapshot = CloudApi.snapshot(token)
            CloudSync(app).attach(snapshot)
            // The user id is read from the snapshot rather than written into the test, so it
            // matches whatever the server seeds for admin.
            CloudSession(app).save("admin", token, snapshot.getJSONObject("user").getString("id"))
            // Weeks "1,2,3" are saved as the course's three teaching weeks. This is the timetable
            // the publish step sends.
            app.repository.saveCourse(CourseEntity(name = "数据结构", dayOfWeek = 1, startPeriod = 1, endPeriod = 2, weeksCsv = "1,2,3"))
        }
    }

    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test fun publishesThePhonesTimetableAsAClass() {
        compose.setContent { AppGraph(Dest.Admin.route) }
        // The ordinary-user label showing is the sign that the user list has loaded.
        compose.waitUntil(15_000) { shows("普通用户") }
        compose.onNode(hasSetTextAction() and hasText("班级名称")).performScrollTo().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("软件2101")) }
        compose.onNodeWithText("发布班级").performScrollTo().performClick()
        // A second tap while the first publish runs publishes nothing more.
        compose.onNodeWithText("确认发布").performClick()
        compose.onNodeWithText("确认发布").performClick()
        compose.waitUntil(15_000) { shows("班级已发布") }
        compose.onNodeWithText("软件2101", substring = true).performScrollTo()
        // Exactly one class with that name, counted on the server, shows the second confirm tap
        // published no duplicate.
        assertEquals(1, runBlocking { CloudApi.classes(CloudSession(app).token) }.count { it.name == "软件2101" })
    }

    @Test fun opensAUserById() {
        compose.setContent { AppGraph(Dest.Admin.route) }
        compose.waitUntil(15_000) { shows("普通用户") }
        compose.onNodeWithText("普通用户", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("student").performScrollTo().performClick()
        // The selection message shows that the click opened the student. The back-to-list action
        // confirms the detail view is showing.
        compose.waitUntil(15_000) { shows("已选择 student") }
        compose.onNodeWithText("返回用户列表").assertExists()
    }
}
