/*
 * Drives the import screen inside the app graph, with a stub server and a saved student session.
 * The sources are pasted text, a picked calendar file, a school's academic web page and a school's
 * shared timetable library. Each test opens the import route and lets the view model's sample
 * import land first. It then fills the form, previews, and imports through the same confirmation
 * steps, checking the repository's courses as a set of short text lines. File pickers and the
 * academic browser are answered through Robolectric's record of activities started for a result.
 */
package com.velvatro.app.ui.importer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.velvatro.app.AppGraph
import com.velvatro.app.hostRules
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.Dest
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.CloudSync
import com.velvatro.app.data.cloud.SchoolTimetableSync
import com.velvatro.app.data.importer.AcademicPageResults
import com.velvatro.app.data.importer.ImportOptions
import com.velvatro.app.data.importer.ImportedCourse
import com.velvatro.app.waitOnMain
import java.io.ByteArrayInputStream
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ClassNoteServer

@RunWith(RobolectricTestRunner::class)
class ImportScreenTest {
    /**
     * A plain ComponentActivity: each test sets its own content through AppGraph.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Within the host rules, the setup lambda starts the stub server and saves a logged-in session
     * for user u-1001.
     */
    @get:Rule val rules: RuleChain = hostRules(compose) { app ->
        ClassNoteServer.forTests()
        CloudSession(app).save("student", runBlocking { CloudApi.login("student", "classnote-2026") }, "u-1001")
    }
    private val app get() = ApplicationProvider.getApplicationContext<ClassNoteApp>()
    /**
     * Each course becomes "name day start-end teacher", so a course without a teacher ends in a
     * space, as in the calendar test.
     */
    private fun courses() = runBlocking { app.repository.getAllCourses() }.map { "${it.name} ${it.dayOfWeek} ${it.startPeriod}-${it.endPeriod} ${it.teacher}" }.toSet()

    /**
     * SetText replaces the whole content of the editable field that shows this label.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    private fun click(text: String) {
        // The target is scrolled into view first, since a row far down the list may not yet be in
        // the tree.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        compose.onNodeWithText(text, substring = true).performClick()
    }
    /** Waits until the screen's list holds [text] (the list is scrolled to it). */
    private fun seen(text: String) =
        compose.waitOnMain { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    /** Waits for [text] anywhere (dialogs included); [tap] then clicks it. */
    private fun shown(text: String) = compose.waitOnMain { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text anywhere, dialogs included, before clicking it.
     */
    private fun tap(text: String) {
        shown(text)
        compose.onNodeWithText(text).performClick()
    }
    /** The activity the screen last started for a result (file picker, academic browser). */
    private fun started(): Intent {
        // peek leaves the intent in place and the next read removes it, so each started activity
        // is answered once.
        compose.waitOnMain { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        return shadowOf(compose.activity).nextStartedActivityForResult.intent
    }
    private fun answer(request: Intent, code: Int, data: Intent) {
        // waitForIdle lets the screen react to the result before the next step.
        shadowOf(compose.activity).receiveResult(request, code, data)
        compose.waitForIdle()
    }
    /** The import route; the view model first imports the sample into the empty timetable, which is let finish. */
    private fun openImport() {
        compose.setContent { AppGraph(Dest.Import.route) }
        // A non-empty repository shows the sample import has finished before the form is used.
        compose.waitOnMain { courses().isNotEmpty() }
    }
    private fun importAll(count: Int) {
        // The class field and a major are required, and the confirmation box must be ticked before
        // confirming.
        type("班级（必填）", "电气263")
        click("专业（必选）")
        compose.onNodeWithText("电气工程及其自动化").performClick()
        click("我已核对课程、节次、周次与班级信息")
        // The confirm button's label carries the preview's count, for example "· 2 条" for two
        // courses, so a wrong count fails to find it.
        click("确认导入并加入班级 · $count 条")
        // A second confirmation in a dialog starts the import.
        compose.onNodeWithText("导入").performClick()
        compose.waitOnMain { courses().size == count }
        // The import, its sync and the backup it starts end here: left running, the backup would
        // bring this test's database back into the next test.
        seen("解析预览")
        // The sync status leaving its pending-change text shows that the push after the import has
        // ended.
        compose.waitOnMain { !CloudSync.scheduleStatus.value.startsWith("个人课表有新修改") }
    }

    @Test fun pastedTimetableIsPreviewedThenImported() {
        openImport()
        // Each line is a day name followed by fields split by "/": name, periods in brackets,
        // weeks, room, teacher, class and a number. 星期三 gives day 3.
        type("课表内容", "星期三 电路原理/(3-4节)1-7周(单)/电气楼305/张老师/电气263/45\n星期一 高等数学/(1-2节)1-16周/教101/李老师/电气263/60")
        type("学期名称", "2025-2026-1")
        click("解析预览")
        seen("识别到 2 门课程")
        importAll(2)
        // Only the two pasted courses remain, with days and periods taken from each line.
        assertEquals(setOf("电路原理 3 3-4 张老师", "高等数学 1 1-2 李老师"), courses())
    }

    @Test fun manyPastedLinesGiveOneCourseEachAndABadDayIsExplained() {
        openImport()
        val days = listOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        type("学期名称", "2025-2026-1")
        type("课表内容", (1..22).joinToString("\n") { "${days[it % 7]} 课程$it/(1-2节)1-16周/信息楼201/孙伟/软工2302/52" })
        click("解析预览")
        seen("识别到 22 门课程")
        seen("周一 第1-2节 课程1")
        seen("周日 第1-2节 课程7")
        // The first row's fix dialog is opened and given day 8, outside 1 to 7.
        compose.onAllNodesWithText("修正").onFirst().performClick()
        type("星期（1-7）", "8")
        tap("保存")
        // Saving is refused, and the message names the bad value.
        shown("星期须为1至7：8")
    }

    @Test fun pickedIcsFileOfTwoWeeklyEventsIsImported() {
        openImport()
        // Two weekly events in CRLF lines. One start has a TZID and the other VALUE=DATE-TIME with
        // WKST in its rule; only the second has a teacher, in DESCRIPTION.
        val ics = listOf("BEGIN:VCALENDAR", "VERSION:2.0",
            "BEGIN:VEVENT", "UID:a@test", "SUMMARY:数据结构", "DTSTART;TZID=Asia/Shanghai:20260302T080000", "DTEND;TZID=Asia/Shanghai:20260302T094000", "RRULE:FREQ=WEEKLY;COUNT=16", "END:VEVENT",
            "BEGIN:VEVENT", "UID:b@test", "SUMMARY:大学物理", "DTSTART;VALUE=DATE-TIME:20260304T133000", "DTEND;VALUE=DATE-TIME:20260304T151000",
            "RRULE:FREQ=WEEKLY;WKST=MO;COUNT=8", "DESCRIPTION:教师：王老师\\n第二教学楼", "END:VEVENT", "END:VCALENDAR").joinToString("\r\n")
        val uri = Uri.parse("content://com.velvatro.test/two-classes.ics")
        // The picker answers with this URI, so the resolver must serve its bytes.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(ics.toByteArray()))
        click("选择课表文件")
        answer(started(), Activity.RESULT_OK, Intent().setData(uri))
        seen("文件已读取")
        type("学期名称", "2025-2026-2")
        // The first-week Monday maps event dates onto weeks. The first event starts that Monday at
        // 08:00 and the second two days later at 13:30.
        type("第一周周一（yyyy-MM-dd，留空自动识别）", "2026-03-02")
        click("解析预览")
        seen("识别到 2 门课程（来源：日历）")
        importAll(2)
        // These become day 1, periods 1-2 and day 3, periods 5-6. The first event has no teacher,
        // hence the trailing space.
        assertEquals(setOf("数据结构 1 1-2 ", "大学物理 3 5-6 王老师"), courses())
    }

    @Test fun academicPageFromASavedSchoolAddressShowsItsSystem() {
        openImport()
        type("学期名称", "2025-2026-1")
        click("选择学校")
        tap("北京大学")
        shown("北京大学 · 教务登录")
        // An ftp address is refused with a message saying that only HTTP or HTTPS is supported.
        type("或填写学校教务登录网址", "ftp://jw.example.edu.cn")
        tap("保存网址并打开教务登录")
        shown("仅支持HTTP或HTTPS教务网址")
        val url = "https://jw.example.edu.cn/jwglxt/kbcx/xskbcx_cxXskbcxIndex.html"
        type("或填写学校教务登录网址", url)
        tap("保存网址并打开教务登录")
        // The browser opened for the saved address is cancelled, and the address stays saved.
        answer(started(), Activity.RESULT_CANCELED, Intent())
        // Reopened, the saved address is offered as a secure entry and opens the browser again.
        click("重新选择")
        tap("北京大学")
        tap("自定义入口，课表待实测 · HTTPS安全")
        // The browser activity is given an extraction-id. The result it would store under that id
        // is put into AcademicPageResults directly, and the same id is then returned.
        val request = started()
        val nonce = request.getStringExtra("extraction-id")!!
        // One table: a header row with the period column and two days, and one row whose Monday
        // cell holds name, weeks, teacher and room on separate lines.
        val rows = JSONArray().put(JSONArray(listOf("节次", "星期一", "星期二"))).put(JSONArray(listOf("1-2节", "高等数学\n1-16周\n教师：李老师\n教室：A101", "")))
        AcademicPageResults.put(nonce, JSONObject().put("url", url).put("signature", "学生课表查询").put("tables", JSONArray().put(rows)).toString())
        answer(request, Activity.RESULT_OK, Intent().putExtra("extraction-id", nonce))
        // The preview names the recognised academic system, and the single filled cell gives one
        // course.
        seen("识别到 1 门课程（来源：教务页面 · 正方教务）")
    }

    @Test fun schoolLibraryTimetableIsImportedAsItsCourses() {
        val options = ImportOptions("2025-2026-1", LocalDate.of(2026, 3, 2), schoolName = "清华大学", className = "计科2301", major = "计算机科学与技术")
        // A school timetable is uploaded to the library before the screen opens, so choosing the
        // school offers it for preview.
        runBlocking { SchoolTimetableSync.enqueue(app, listOf(ImportedCourse("编译原理", "赵老师", "东主楼101", 2, 3, 4, (1..16).toList(), "2025-2026-1"),
            ImportedCourse("计算机网络", "钱老师", "东主楼202", 4, 1, 2, (1..8).toList(), "2025-2026-1")), options) }
        openImport()
        type("学期名称", "2025-2026-1")
        click("选择学校")
        tap("清华大学")
        // The preview opens the stored version, and using it fills the import preview.
        tap("预览")
        tap("使用此课表")
        seen("识别到 2 门课程")
        importAll(2)
        // The imported courses keep the days and periods they were uploaded with.
        assertEquals(setOf("编译原理 2 3-4 赵老师", "计算机网络 4 1-2 钱老师"), courses())
    }

    @Test fun loadMoreTappedTwiceAddsTheNextPageOnce() {
        val options = ImportOptions("2025-2026-1", LocalDate.of(2026, 3, 2), schoolName = "清华大学", major = "计算机科学与技术")
        val course = ImportedCourse("编译原理", "赵老师", "东主楼101", 2, 3, 4, (1..16).toList(), "2025-2026-1")
        // Twenty-one uploads, each under its own class name from 计科2300 to 计科2320, so the versions
        // list needs a second page.
        runBlocking { repeat(21) { SchoolTimetableSync.enqueue(app, listOf(course), options.copy(className = "计科${2300 + it}")) } }
        openImport()
        click("选择学校")
        tap("清华大学")
        shown("预览")
        // The versions list is the scrolling node that contains a preview button.
        val versions = hasScrollToNodeAction() and hasAnyDescendant(hasText("预览"))
        compose.onNode(versions).performScrollToNode(hasText("加载更多版本"))
        // Both taps arrive before the first one's page is back.
        val loadMore = compose.onNodeWithText("加载更多版本").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        // Both invocations run in one main-thread block, with no frame between them.
        compose.runOnUiThread { loadMore(); loadMore() }
        // The button disappearing means the list has reached its end.
        compose.waitOnMain { compose.onAllNodesWithText("加载更多版本").fetchSemanticsNodes().isEmpty() }
        // The server answers one request at a time: once this later one is answered, a second page request is too.
        runBlocking { CloudApi.call("/api/schools/timetables?schoolName=" + URLEncoder.encode("清华大学", "UTF-8"), token = CloudSession(app).token) }
        // The oldest upload, alone on the second page, ends the list once.
        compose.onNode(versions).performScrollToIndex(20)
        // A second page added twice would list 计科2300 twice.
        assertEquals(1, compose.onAllNodesWithText("计科2300", substring = true).fetchSemanticsNodes().size)
    }
}
