package com.velvatro.app.ui.importer

import com.velvatro.app.AppGraph
import com.velvatro.app.hostRules
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.Dest
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.waitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class ImportScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose) { app ->
        ClassNoteServer.forTests()
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
    }
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    private fun click(text: String) {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        compose.onNodeWithText(text, substring = true).performClick()
    }

    @Test fun pastedTimetableIsPreviewedThenImported() {
        compose.setContent { AppGraph(Dest.Import.route) }
        type("课表内容", "星期三 电路原理/(3-4节)1-7周(单)/电气楼305/张老师/电气263/45\n星期一 高等数学/(1-2节)1-16周/教101/李老师/电气263/60")
        type("学期名称", "2025-2026-1")
        click("解析预览")
        compose.waitOnMain { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("识别到 2 门课程", substring = true)) }.isSuccess }
        type("班级（必填）", "电气263")
        click("专业（必选）")
        compose.onNodeWithText("电气工程及其自动化").performClick()
        click("我已核对课程、节次、周次与班级信息")
        click("确认导入并加入班级 · 2 条")
        compose.onNodeWithText("导入").performClick()
        compose.waitOnMain { runBlocking { app.repository.getAllCourses() }.size == 2 }
        assertEquals(setOf("电路原理", "高等数学"), runBlocking { app.repository.getAllCourses() }.map { it.name }.toSet())
    }
}
