/*
 * Drives the settings screens inside the app graph and checks that each choice reaches the place
 * where it is stored. Appearance quality, glass and background go to UiPrefs, semester data to the
 * repository, and reminder minutes and alarms to CourseReminders and the alarm service. The pages
 * see the glass flag through the planner bridge, and the background shows in the drawn pixels.
 * Saves finish after the click, so the tests poll flows and stores with waitUntil or waitOnMain
 * instead of reading them straight away.
 */
package com.velvatro.app.ui.settings

import com.velvatro.app.AppGraph
import com.velvatro.app.hostRules
import com.velvatro.app.waitOnMain
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelectable
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import com.velvatro.app.Root
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.reminder.CourseReminders
import com.velvatro.app.ui.components.PageBridge
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.ClassNoteServer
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
    private val compose = createAndroidComposeRule<ComponentActivity>()
    // A timetable is there, so the view model imports no sample (it would set a semester and show its message).
    @get:Rule val rules: RuleChain = hostRules(compose) { app -> runBlocking { app.database.courseDao().insert(CourseEntity(name = "线性代数", weeksCsv = "1")) } }
    /**
     * A getter rather than a field, so the application is looked up each time the test reads it.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    @Test fun appearanceQualityChoiceIsSaved() {
        compose.setContent { AppGraph(Dest.Settings.route) }
        compose.onNodeWithText("外观与动效").performScrollTo().performClick()
        compose.onNodeWithText("通透").performScrollTo().performClick()
        // Reads the first value of the quality flow on each poll until the saved choice is High,
        // or fails after ten seconds.
        compose.waitUntil(10_000) { runBlocking { UiPrefs.qualityFlow(app).first() } == UiQuality.High }
    }

    @Test fun semesterEditorRejectsMissingWeekBasisThenSaves() {
        compose.setContent { AppGraph(Dest.Settings.route) }
        compose.onNodeWithText("学期与周次").performScrollTo().performClick()
        // The detailed settings entry appears only after the section has opened, so the test waits
        // for it before scrolling to it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("详细设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("详细设置").performScrollTo().performClick()
        compose.onNodeWithText("班级").type("软件2101")
        // Neither a start date nor a manual current week: validation keeps the dialog and saves nothing.
        compose.onNodeWithText("保存").performClick()
        compose.onNodeWithText("请选择开课日期，或手动设置当前周次").assertExists()
        // A null meta means the rejected save wrote nothing at all.
        check(runBlocking { app.repository.getMeta() } == null)

        // onNode requires exactly one toggleable node here. Switching it on supplies the manual
        // week basis the error asked for, so the second save goes through.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("保存").performClick()
        compose.waitOnMain { runBlocking { app.repository.getMeta() }?.className == "软件2101" }
    }

    /** Reminders switched on show the minutes and the test button; a test reminder arrives; switching off cancels the alarm. */
    @Test fun remindersPaneSetsMinutesSendsATestAndSwitchesOff() {
        // Granting the notification permission lets the test reminder be posted further down.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CloudSession(app).save("student", "token-1", "u-1001")
        SecureStore(app, "cloud_data_secure").put("owner", "u-1001")
        // Puts a lesson on tomorrow's weekday in periods 1 to 2 across weeks 1 to 20, so there is
        // a class for the reminder alarm to be armed for.
        runBlocking { app.database.courseDao().insert(CourseEntity(name = "高等数学", dayOfWeek = LocalDate.now().plusDays(1).dayOfWeek.value, startPeriod = 1, endPeriod = 2, weeksCsv = (1..20).joinToString(","))) }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Lists the scheduled alarms whose pending intent carries the given action. This lets
        // normal reminders be told apart from the test reminder.
        fun armed(action: String) = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }.filter { it.action == action }
        compose.setContent { AppGraph("settings/reminders") }
        // Matches the toggle that shares a parent with the reminder label, not just any switch on
        // the pane.
        val switch = compose.onNode(isToggleable() and hasAnySibling(hasText("课前提醒")))
        // runCatching turns the failed enabled check into false, so the wait keeps polling until
        // the switch becomes usable.
        compose.waitOnMain { runCatching { switch.assertIsEnabled() }.isSuccess }
        switch.performClick()
        compose.onNodeWithText("提醒时间 · 提前 10 分钟").performClick()
        // Selecting the fourth option gives 15 minutes, as the next check confirms.
        compose.onAllNodes(isSelectable())[3].performClick() // 0, 5, 10, 15 ... minutes
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("提醒时间 · 提前 15 分钟").assertExists()
        // Both conditions are needed: the stored minutes and an armed course alarm.
        compose.waitOnMain { CourseReminders.minutes(app) == 15 && armed("com.velvatro.app.COURSE_REMINDER").isNotEmpty() }

        compose.onNodeWithText("5 秒后测试提醒").performClick()
        // The scheduled alarm is never fired by the host, so the test sends its saved intent
        // itself. single() requires exactly one test alarm.
        app.sendBroadcast(armed("com.velvatro.app.TEST_COURSE_REMINDER").single())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitOnMain { notifications.allNotifications.isNotEmpty() }
        assertEquals("上课提醒 · 测试", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))

        switch.performClick()
        // Switching off must clear the stored flag and also cancel the armed course alarm.
        compose.waitOnMain { !CourseReminders.enabled(app) && armed("com.velvatro.app.COURSE_REMINDER").isEmpty() }
    }

    /** The shell draws the chosen preset behind the settings screen, and the glass switch reaches what the pages are told. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun chosenBackgroundIsDrawnAndGlassSwitchIsProvided() {
        ClassNoteServer.forTests()
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
        val pages = PageBridge(compose) { compose.activity }
        compose.setContent { Root() }
        // Before any change, the planner page is told that glass is on.
        assertTrue(pages.call(pages.web("planner/index.html"), "appearance").toString().contains("\"glass\":true"))
        // Navigating the planner page home makes the settings button appear in the shell.
        pages.call(pages.web("planner/index.html"), "plannerNavigate", "home")
        compose.waitOnMain { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("设置")).performClick()
        compose.onNodeWithText("外观与动效").performScrollTo().performClick()
        compose.onNodeWithText("通透").performScrollTo().performClick()
        compose.waitOnMain { runBlocking { UiPrefs.qualityFlow(app).first() } == UiQuality.High }
        compose.onNodeWithText("液态玻璃效果").performScrollTo()
        compose.onNode(isToggleable() and hasAnySibling(hasText("液态玻璃效果"))).performClick()
        // With quality set to High, the glass switch is shown, and turning it off stores false.
        compose.waitOnMain { runBlocking { UiPrefs.glassFlow(app).first() } == false }
        compose.onNodeWithText("夜色").performScrollTo().performClick()
        compose.waitOnMain { runBlocking { UiPrefs.backgroundFlow(app).first() }.presetId == "night" }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // The decor view is drawn on the UI thread into a bitmap the size of the window.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { compose.runOnUiThread { view.draw(Canvas(it)) } }
        // Samples the left edge at half height, which is taken as showing the background and not
        // the settings content.
        val pixel = shot.getPixel(1, shot.height / 2)
        // Shifts of 16, 8 and 0 pick red, green and blue. Each must be below 0x40: for example,
        // 0xFF102030 passes, while 0xFF405060 fails on red. Alpha is not checked.
        assertTrue("background pixel %08x".format(pixel), listOf(16, 8, 0).all { (pixel shr it and 0xFF) < 0x40 })
        // Steps back out of the settings screens before the page is asked again.
        repeat(3) { back() }
        assertTrue(pages.call(pages.web("planner/index.html"), "appearance").toString().contains("\"glass\":false"))
    }

    /**
     * Waiting for idle after the back press lets the next step see the screen it navigated to.
     */
    private fun back() { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }

    // Sets a field's text through its SetText action (the test library's text input needs a newer Compose).
    private fun SemanticsNodeInteraction.type(text: String) = performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
}
