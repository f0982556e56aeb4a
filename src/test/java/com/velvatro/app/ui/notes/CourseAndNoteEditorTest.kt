package com.velvatro.app.ui.notes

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
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.Dest
import com.velvatro.app.waitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The course editor and the note editor save through the graph's view model, and the note list shows the result. */
@RunWith(RobolectricTestRunner::class)
class CourseAndNoteEditorTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    @Test fun newCourseThenNoteAreSavedAndListed() {
        lateinit var nav: NavHostController
        compose.setContent { nav = rememberNavController(); AppGraph(Dest.Planner.route, nav) }
        compose.runOnUiThread { nav.navigate("course/0") }
        type("课程名称", "操作系统")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.waitOnMain { runBlocking { app.repository.getAllCourses() }.any { it.name == "操作系统" } }
        val courseId = runBlocking { app.repository.getAllCourses() }.single().id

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
