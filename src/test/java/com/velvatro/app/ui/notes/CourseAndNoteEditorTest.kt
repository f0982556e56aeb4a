package com.velvatro.app.ui.notes

import com.velvatro.app.AppGraph
import com.velvatro.app.hostRules
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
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

/** The course editor, course list and note editor save through the graph's view model; the week grid and note list show the result. */
@RunWith(RobolectricTestRunner::class)
class CourseAndNoteEditorTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // One test for the area: a second test in this class intermittently found the first one's courses, so no empty account.
    @Test fun coursesEditedInTheScreensDecideTheWeekGridAndTakeNotes() {
        lateinit var nav: NavHostController
        lateinit var vm: AppViewModel
        compose.setContent { nav = rememberNavController(); vm = viewModel(); AppGraph(Dest.Home.route, nav) }
        // An account with no courses gets the bundled sample timetable.
        compose.waitOnMain { vm.message.value?.startsWith("示例课表已导入") == true }
        compose.runOnUiThread { vm.setWeek(1) }
        compose.waitOnMain { shows("高等数学") && shows("大学英语") }
        compose.runOnUiThread { nav.navigate("course/0") }
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.onNodeWithText("新建课程").assertExists("a course with no name is refused and the editor stays open")
        compose.runOnUiThread { nav.popBackStack() }
        for (name in listOf("日语精读", "Business English 写作")) {
            compose.runOnUiThread { nav.navigate("course/0") }
            type("课程名称", name)
            compose.onNodeWithText("保存").performScrollTo().performClick()
            compose.waitOnMain { runBlocking { app.repository.getAllCourses() }.any { it.name == name } }
        }
        val added = runBlocking { app.repository.getAllCourses() }.filter { it.name == "日语精读" || it.name.startsWith("Business") }
        assertNotEquals(added[0].colorArgb, added[1].colorArgb)

        // In the list: 高等数学 switched off, then 日语 chosen in the language filter and saved.
        compose.runOnUiThread { nav.navigate(Dest.Courses.route) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("高等数学"))
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("高等数学"))).performClick()
        compose.onAllNodes(hasText("all")).onFirst().performClick()
        compose.onNodeWithText("日语").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.runOnUiThread { nav.popBackStack(Dest.Home.route, false) }
        compose.waitOnMain { shows("第 1 周") && shows("日语精读") && !shows("大学英语") && !shows("高等数学") }
        assertEquals(listOf(true, true, false), listOf("大学物理", "电路原理", "Business English 写作").map(::shows))

        // A note on a new course is saved and listed.
        val courseId = added[0].id
        compose.runOnUiThread { nav.navigate("note/$courseId/0") }
        type("标题", "第一章")
        type("正文", "进程与线程")
        compose.onNodeWithText("保存笔记").performScrollTo().performClick()
        compose.waitOnMain { runBlocking { app.repository.getNotesForCourse(courseId) }.isNotEmpty() }
        assertEquals("进程与线程", runBlocking { app.repository.getNotesForCourse(courseId) }.single().content)
        compose.runOnUiThread { nav.navigate("notes/$courseId") }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("第一章")).fetchSemanticsNodes().isNotEmpty() }
    }
}
