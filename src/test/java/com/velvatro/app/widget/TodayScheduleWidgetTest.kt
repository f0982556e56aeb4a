/*
 * Robolectric tests that seed app state, create a widget through the shadow AppWidgetManager, wait
 * for its views to render, then check what they show. The first test stores a signed-in session
 * and a planner snapshot whose personal schedule holds one course on today's weekday, then checks
 * the today widget's name, meta line, times, colour bar and empty-state view. The second test
 * stores a snapshot with no personal schedule and one course row in the local database, then waits
 * for the week widget's summary to count that course.
 */
package com.velvatro.app.widget

import android.appwidget.AppWidgetManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.R
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.planner.PlannerSnapshot
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodayScheduleWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    /**
     * Runs up to 250 rounds, about five seconds in all: each round drains the main looper's queued
     * tasks before checking, so work posted back to the main thread is seen, then sleeps 20 ms. If
     * no round sees the condition, it throws an AssertionError.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    @Test fun showsTodaysPlannerCourseWithItsTimes() {
        CloudSession(app).save("student", "token-1", "u-1001")
        // The real current date is used, so the course's dayOfWeek (java.time numbering, 1 for
        // Monday to 7 for Sunday) always matches the day the test runs.
        val today = LocalDate.now()
        val course = JSONObject().put("id", "c1").put("name", "线性代数").put("location", "B203").put("teacher", "王老师")
            .put("color", "#3366CC")
            .put("dayOfWeek", today.dayOfWeek.value).put("startPeriod", 1).put("endPeriod", 2).put("weeks", JSONArray())
        // Period 1 starts at 00:00 and period 2 ends at 23:59, so the course covering periods 1–2
        // spans the whole day whatever the clock time. The widget is expected to show the start of
        // the first period and the end of the last.
        val times = JSONObject().put("1", JSONObject().put("start", "00:00").put("end", "00:01"))
            .put("2", JSONObject().put("start", "00:02").put("end", "23:59"))
        // The term starts seven days before today and lasts 18 weeks, so today falls inside it.
        val schedule = JSONObject().put("meta", JSONObject().put("startDate", today.minusDays(7).toString()).put("totalWeeks", 18))
            .put("entries", JSONArray().put(course)).put("periodTimes", times)
        PlannerSnapshot.save(app, JSONObject().put("personal", JSONObject().put("revision", 1).put("schedule", schedule))
            .put("planner", JSONObject().put("revision", 1)))

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget calls onReceive directly: the widget renders, then goAsync has no pending result to finish.
        val id = widgets.createWidget(TodayScheduleWidget::class.java, R.layout.widget_today)
        // Waits for exactly one row in the course list.
        waitFor { widgets.getViewFor(id).findViewById<ViewGroup>(R.id.widgetCourseList)!!.childCount == 1 }

        // The view is read once, after the wait, and the local text helper reads every field from
        // it.
        val view = widgets.getViewFor(id)
        fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()
        assertEquals("线性代数", text(R.id.widgetCourseName))
        // The expected meta line is the location and the teacher joined by two spaces.
        assertEquals("B203  王老师", text(R.id.widgetCourseMeta))
        assertEquals("00:00", text(R.id.widgetCourseStart))
        assertEquals("23:59", text(R.id.widgetCourseEnd))
        assertEquals(View.GONE, view.findViewById<View>(R.id.widgetEmpty)!!.visibility)
        // "#3366CC" becomes the opaque ARGB value 0xFF3366CC. That literal is a Long in Kotlin
        // because it exceeds Int's range, so toInt() is needed to compare it with the drawable's
        // Int colour.
        assertEquals(0xFF3366CC.toInt(), (view.findViewById<View>(R.id.widgetCourseBar)!!.background as ColorDrawable).color)
    }

    @Test fun weekWidgetKeepsTheLocalCoursesWhenTheSnapshotHasNoSchedule() {
        CloudSession(app).save("student", "token-1", "u-1001")
        // Personal revision 0 with no schedule key means the snapshot carries no personal
        // schedule.
        PlannerSnapshot.save(app, JSONObject().put("personal", JSONObject().put("revision", 0)).put("planner", JSONObject().put("revision", 1)))
        // runBlocking waits for the DAO insert to finish before the widget is created. Weeks 1 to
        // 60 and Monday (day 1) keep the course in the current week whatever the date.
        runBlocking { app.database.courseDao().insert(CourseEntity(name = "高等数学", dayOfWeek = 1, startPeriod = 1, endPeriod = 2, weeksCsv = (1..60).joinToString(","))) }

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WeekScheduleWidget::class.java, R.layout.widget_week)
        waitFor { widgets.getViewFor(id).findViewById<TextView>(R.id.widgetWeekSummary)!!.text.toString() == "本周 1 次课 · 节次见卡片下方" }
    }
}
