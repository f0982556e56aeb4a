/*
 * Runs the course editor, course list, note editor, notes hub and handwriting pad inside AppGraph
 * against a stub server. Results are checked in the repository, on the week grid or in the
 * server's note vault. The first test relies on the sample timetable being imported into the empty
 * account, then edits courses and their visibility and adds a note. The phone-sized tests cover
 * backup and the handwriting pad: one signs in directly through CloudApi, turns on backup and
 * checks that saves and deletions reach the vault. The other checks the pad's tools and that a
 * stroke saves as an attachment.
 */
package com.velvatro.app.ui.notes

import com.velvatro.app.AppGraph
import com.velvatro.app.hostRules
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.Dest
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.AppViewModel
import com.velvatro.app.waitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.ClassNoteServer

/** The course editor, course list and note editor save through the graph's view model; the week grid and note list show the result. */
@RunWith(RobolectricTestRunner::class)
class CourseAndNoteEditorTest {
    private val compose = createComposeRule()
    /**
     * The server stub is a field, so it exists before the rules run and vault can read its state.
     */
    private val server = ClassNoteServer.forTests()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    /**
     * Logs in, attaches the account's snapshot to the sync and saves the session under the user id
     * from that snapshot.
     */
    private fun signIn() = runBlocking {
        val token = CloudApi.login("student", "classnote-2026")
        val snapshot = CloudApi.snapshot(token)
        CloudSync(app).attach(snapshot)
        CloudSession(app).save("student", token, snapshot.getJSONObject("user").getString("id"))
    }

    /**
     * Each field is scrolled into view before its text is set.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    // An account with no courses: the sample, the course editor and list, and a note.
    @Test fun coursesEditedInTheScreensDecideTheWeekGridAndTakeNotes() {
        lateinit var nav: NavHostController
        lateinit var vm: AppViewModel
        // nav and vm are captured inside the composition so the test can navigate and read the
        // view model's state.
        compose.setContent { nav = rememberNavController(); vm = viewModel(); AppGraph(Dest.Home.route, nav) }
        // An account with no courses gets the bundled sample timetable.
        compose.waitOnMain { vm.message.value?.startsWith("示例课表已导入") == true }
        // Week 1 is chosen, so the grid shows that week's courses.
        compose.runOnUiThread { vm.setWeek(1) }
        compose.waitOnMain { shows("高等数学") && shows("大学英语") }
        // course/0 opens the editor for a new course.
        compose.runOnUiThread { nav.navigate("course/0") }
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.onNodeWithText("新建课程").assertExists("a course with no name is refused and the editor stays open")
        compose.runOnUiThread { nav.popBackStack() }
        // Two courses are saved by name only, one Japanese and one English-named, for the language
        // filter below.
        for (name in listOf("日语精读", "Business English 写作")) {
            compose.runOnUiThread { nav.navigate("course/0") }
            type("课程名称", name)
            compose.onNodeWithText("保存").performScrollTo().performClick()
            compose.waitOnMain { runBlocking { app.repository.getAllCourses() }.any { it.name == name } }
        }
        val added = runBlocking { app.repository.getAllCourses() }.filter { it.name == "日语精读" || it.name.startsWith("Business") }
        // Each new course gets its own colour.
        assertNotEquals(added[0].colorArgb, added[1].colorArgb)

        // In the list: 高等数学 switched off, then 日语 chosen in the language filter and saved.
        compose.runOnUiThread { nav.navigate(Dest.Courses.route) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("高等数学"))
        // The switch inside the row of 高等数学 hides that course.
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("高等数学"))).performClick()
        // The language filter shows "all" until 日语 is picked.
        compose.onAllNodes(hasText("all")).onFirst().performClick()
        compose.onNodeWithText("日语").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.runOnUiThread { nav.popBackStack(Dest.Home.route, false) }
        // The grid then shows 日语精读 but neither 大学英语 nor the switched-off 高等数学.
        compose.waitOnMain { shows("第 1 周") && shows("日语精读") && !shows("大学英语") && !shows("高等数学") }
        // 大学物理 and 电路原理 stay visible, while Business English 写作 is hidden like 大学英语.
        assertEquals(listOf(true, true, false), listOf("大学物理", "电路原理", "Business English 写作").map(::shows))

        // A note on a new course is saved and listed.
        val courseId = added[0].id
        // note/<course>/0 opens a new note for the first added course.
        compose.runOnUiThread { nav.navigate("note/$courseId/0") }
        type("标题", "第一章")
        type("正文", "进程与线程")
        compose.onNodeWithText("保存笔记").performScrollTo().performClick()
        compose.waitOnMain { runBlocking { app.repository.getNotesForCourse(courseId) }.isNotEmpty() }
        // Exactly one note exists for the course, and it holds the typed body.
        assertEquals("进程与线程", runBlocking { app.repository.getNotesForCourse(courseId) }.single().content)
        compose.runOnUiThread { nav.navigate("notes/$courseId") }
        // The notes list for that course shows the title.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("第一章")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Matches visible text or an icon's content description.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * The stub server's vault entries for user u-1001, each a JSON object with fields such as
     * title and deleted.
     */
    private fun vault() = server.state.vault(server.state.users.getValue("u-1001")).values

    /** On a phone: auto-backup switched on in the hub, a note started from the top bar is backed up on save; back to the list, its deletion reaches the vault with the next backup. */
    @Config(qualifiers = "w360dp-h760dp")
    @Test fun phoneWorkspaceBacksUpSavesAndDeletions() {
        signIn()
        compose.setContent { AppGraph(Dest.AllNotes.route) }
        compose.onNodeWithText("云备份").performClick()
        // The hub holds a single toggleable node, the auto-backup switch; onNode fails if there is
        // more than one.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("笔记").performClick()
        compose.onNodeWithContentDescription("新建笔记").performClick()
        type("标题", "期中复习")
        // With auto-backup on, saving uploads the note; the wait allows up to 20 seconds.
        compose.onNodeWithText("保存").performClick()
        compose.waitOnMain(20_000) { vault().any { it.optString("title") == "期中复习" } }
        compose.onNodeWithContentDescription("导航").performClick()
        compose.waitUntil(10_000) { shows("1 条笔记") }
        // Deleting removes the note locally, and the vault still holds it until the next backup.
        compose.onNodeWithContentDescription("删除").performClick()
        compose.waitOnMain { runBlocking { app.database.noteDao().getAll() }.isEmpty() }
        compose.onNodeWithText("云备份").performClick()
        compose.onNodeWithText("立即备份").performClick()
        // After the manual backup, the vault's only entry is marked deleted.
        compose.waitOnMain(20_000) { vault().single().optBoolean("deleted") }
    }

    /** At 360dp the pad's tools can be reached; a stroke saves as an attachment on a new note of the course. */
    @Config(qualifiers = "w360dp-h760dp")
    @Test fun handwritingToolsFitAPhoneAndAStrokeSavesOnTheNote() {
        // A course with week 1 only, saved directly so that its id can go into the pad's route.
        val courseId = runBlocking { app.repository.saveCourse(CourseEntity(name = "线性代数", weeksCsv = "1")) }
        lateinit var nav: NavHostController
        compose.setContent { nav = rememberNavController(); AppGraph(Dest.Home.route, nav) }
        // handwriting/<course>/0 opens the pad for a new note.
        compose.runOnUiThread { nav.navigate("handwriting/$courseId/0") }
        fun stroke() = compose.onRoot().performTouchInput { swipe(center, center.copy(x = center.x + 200f, y = center.y + 100f)) }
        stroke()
        // Undo removes the single stroke, which leaves nothing to save.
        compose.onNodeWithContentDescription("撤销笔迹").performScrollTo().performClick()
        compose.onNodeWithText("保存到笔记附件").assertIsNotEnabled()
        stroke()
        // Clearing the pad leaves nothing to save as well.
        compose.onNodeWithContentDescription("清空手写板").performScrollTo().performClick()
        compose.onNodeWithText("保存到笔记附件").assertIsNotEnabled()
        // With the eraser selected, a stroke still enables saving.
        compose.onNodeWithContentDescription("橡皮擦").performScrollTo().performClick()
        stroke()
        compose.onNodeWithText("保存到笔记附件").performClick()
        // The new note's attachment list names an INK_ file.
        compose.waitOnMain { runBlocking { app.repository.getNotesForCourse(courseId) }.singleOrNull()?.photoFilesJson?.contains("INK_") == true }
    }
}
