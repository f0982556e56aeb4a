package com.velvatro.app.ui.settings

import com.velvatro.app.AppGraph
import com.velvatro.app.hostRules
import com.velvatro.app.waitOnMain
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import com.velvatro.app.Dest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.ui.theme.UiPrefs
import com.velvatro.app.ui.theme.UiQuality
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = hostRules(compose)
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    @Test fun appearanceQualityChoiceIsSaved() {
        compose.setContent { AppGraph(Dest.Settings.route) }
        compose.onNodeWithText("外观与动效").performScrollTo().performClick()
        compose.onNodeWithText("通透").performScrollTo().performClick()
        compose.waitUntil(10_000) { runBlocking { UiPrefs.qualityFlow(app).first() } == UiQuality.High }
    }

    @Test fun semesterEditorRejectsMissingWeekBasisThenSaves() {
        compose.setContent { AppGraph(Dest.Settings.route) }
        compose.onNodeWithText("学期与周次").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("详细设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("详细设置").performScrollTo().performClick()
        compose.onNodeWithText("班级").type("软件2101")
        // Neither a start date nor a manual current week: validation keeps the dialog and saves nothing.
        compose.onNodeWithText("保存").performClick()
        compose.onNodeWithText("请选择开课日期，或手动设置当前周次").assertExists()
        check(runBlocking { app.repository.getMeta() } == null)

        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("保存").performClick()
        compose.waitOnMain { runBlocking { app.repository.getMeta() }?.className == "软件2101" }
    }

    // Sets a field's text through its SetText action (the test library's text input needs a newer Compose).
    private fun SemanticsNodeInteraction.type(text: String) = performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
}
