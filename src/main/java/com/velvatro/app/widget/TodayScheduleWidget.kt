/*
 * Renders the home-screen "today" widget. onUpdate loads today's courses on an IO coroutine,
 * preferring the PlannerSnapshot list for the current date and falling back to the repository's
 * list for the current week, then drops courses that PlannerSnapshot reports as ended.
 * buildTodayViews turns that list into a header, a click target that opens the app, and at most
 * two course rows built by buildCourseRow. A fresh RemoteViews is built for each widget id, and a
 * refresh is scheduled afterwards through ScheduleWidgetUpdater.
 */
package com.velvatro.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import com.velvatro.app.MainActivity
import com.velvatro.app.R
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.data.repo.ScheduleRepository
import com.velvatro.app.planner.PlannerSnapshot
import com.velvatro.app.util.PeriodClock
import com.velvatro.app.util.WeekUtils
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 桌面「今日课程」小组件。
 * 优先从 [PlannerSnapshot] 取当天课程，取不到时回退到 [ScheduleRepository]，并格式化为 RemoteViews 课程列表。
 */
class TodayScheduleWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync：把协程接住，onUpdate 同步返回后系统不会过早回收 receiver
        val pendingResult = goAsync()
        // The scope is standalone, so the work is not tied to any lifecycle. It lives only as long
        // as the goAsync result is held open.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repo = ScheduleRepository.get(context)
                val week = repo.currentWeek()
                // Only a null snapshot triggers the repository fallback. An empty snapshot list is
                // kept as is, so the widget then shows its empty state without asking the
                // repository.
                val list = (PlannerSnapshot.courses(context, LocalDate.now())
                    ?: repo.todayCourses(week))
                    .filter { PlannerSnapshot.notEnded(context, it) }
                // A missing meta or semester becomes an empty string, which makes the subtitle
                // show the week and weekday instead of the semester.
                val sem = repo.getMeta()?.semester.orEmpty()
                appWidgetIds.forEach { id ->
                    appWidgetManager.updateAppWidget(id, buildTodayViews(context, list, week, sem))
                }
                // This runs only when every widget was updated without an exception; finish below
                // runs either way.
                ScheduleWidgetUpdater.scheduleRefresh(context)
            } finally {
                // finish sits in finally, so the broadcast is released even when loading or
                // rendering throws.
                pendingResult.finish()
            }
        }
    }

    companion object {

        /** 构造今日课表 RemoteViews */
        fun buildTodayViews(context: Context, courses: List<CourseEntity>, week: Int, semester: String): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_today)
            views.setTextViewText(R.id.widgetTitle, context.getString(R.string.widget_today_title))

            // dayName appears only in the blank-semester subtitle.
            val dayName = WeekUtils.dayLabel(WeekUtils.todayOfWeek())
            // With week 5 and a blank semester, the subtitle is "第5周 · " plus the day label. With
            // a semester set, the weekday is dropped.
            views.setTextViewText(
                R.id.widgetSubtitle,
                if (semester.isBlank()) "第${week}周 · $dayName" else "$semester · 第${week}周",
            )

            // 点击任意位置打开 App
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
                // reuses a MainActivity already in the task instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 plus FLAG_UPDATE_CURRENT means each rebuild updates one shared
            // PendingIntent in place rather than creating a new one.
            views.setOnClickPendingIntent(
                R.id.widgetTodayRoot,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )

            // The "more" label is shown only for three or more courses. For example, five courses
            // give two rows and "还有 3 次课".
            views.setViewVisibility(R.id.widgetMore, if (courses.size > 2) View.VISIBLE else View.GONE)
            views.setTextViewText(R.id.widgetMore, "还有 ${courses.size - 2} 次课 · 点此查看")

            // addView appends, so rows from the previous update must be cleared first.
            views.removeAllViews(R.id.widgetCourseList)
            if (courses.isEmpty()) {
                views.setViewVisibility(R.id.widgetEmpty, View.VISIBLE)
                views.setViewVisibility(R.id.widgetCourseList, View.GONE)
                views.setTextViewText(R.id.widgetEmpty, context.getString(R.string.widget_empty))
            } else {
                views.setViewVisibility(R.id.widgetEmpty, View.GONE)
                views.setViewVisibility(R.id.widgetCourseList, View.VISIBLE)
                // The first two courses are shown in the order the list arrives; nothing here
                // sorts them.
                courses.take(2).forEach { course ->
                    views.addView(
                        R.id.widgetCourseList,
                        buildCourseRow(context, course),
                    )
                }
            }
            return views
        }

        /**
         * The meta line joins the non-blank values of location and teacher with two spaces. With
         * only a teacher it shows just the teacher, and with neither it shows "地点待定".
         */
        private fun buildCourseRow(context: Context, course: CourseEntity): RemoteViews {
            val row = RemoteViews(context.packageName, R.layout.widget_course_item)
            val argb = course.colorArgb
            row.setInt(R.id.widgetCourseBar, "setBackgroundColor", argb)
            row.setTextViewText(R.id.widgetCourseName, course.name)
            row.setTextViewText(
                R.id.widgetCourseMeta,
                listOf(course.location, course.teacher).filter { it.isNotBlank() }
                    .joinToString("  ").ifBlank { "地点待定" },
            )
            // PeriodClock times for periods 1 to 11 are indexed by period minus one, so
            // startPeriod 3 reads slots[2]. A non-null PlannerSnapshot time wins, and periods
            // outside 1..11 show "--:--".
            val slots = (1..PeriodClock.COUNT).map { PeriodClock.start(context, it).toString() }
            val endSlots = (1..PeriodClock.COUNT).map { PeriodClock.end(context, it).toString() }
            row.setTextViewText(R.id.widgetCourseStart, PlannerSnapshot.periodTime(context, course.startPeriod, "start") ?: slots.getOrElse(course.startPeriod - 1) { "--:--" })
            row.setTextViewText(R.id.widgetCourseEnd, PlannerSnapshot.periodTime(context, course.endPeriod, "end") ?: endSlots.getOrElse(course.endPeriod - 1) { "--:--" })
            return row
        }

        private fun Int.readable(): Int {
            val r = (this shr 16) and 0xFF
            val g = (this shr 8) and 0xFF
            val b = this and 0xFF
            val lum = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f
            return if (lum > 0.55f) Color.rgb(15, 23, 42) else Color.WHITE
        }
    }
}
