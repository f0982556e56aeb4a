/*
 * Renders a home-screen widget showing the current teaching week as seven day columns of course
 * cards. An update runs off the main thread: it loads the current week and enabled courses from
 * the repository, works out how many card rows fit each widget's height, builds the views and
 * pushes them to each widget id. buildWeekViews turns courses into a JSON payload of the week's
 * entries, swapping in planner snapshot courses when the snapshot has a usable start date. build
 * then renders that payload, or an unsynced empty state when it is null.
 */
package com.velvatro.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class WeekScheduleWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // goAsync keeps the broadcast alive while the coroutine runs; the finally block calls
        // finish even if loading or rendering throws, so the pending result is always released.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val repo = ScheduleRepository.get(context)
                val week = repo.currentWeek()
                val saved = repo.getEnabledCourses()

                ids.forEach { widgetId ->
                    val options = manager.getAppWidgetOptions(widgetId)
                    // The row count is computed per widget, so two widgets of different heights
                    // get different numbers of visible course rows.
                    val rows = rowBudget(options)
                    val views = buildWeekViews(context, saved, week, "", rows)

                    manager.updateAppWidget(widgetId, views)
                }
                ScheduleWidgetUpdater.scheduleRefresh(context)
            } finally {
                pending.finish()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        options: Bundle,
    ) {
        // A resize reruns the full update for just this widget, so rowBudget sees the new minimum
        // height.
        onUpdate(context, manager, intArrayOf(appWidgetId))
    }

    companion object {
        /**
         * Indexed by ISO day number minus one, so day 1 (Monday) maps to the first label and day 7
         * to the last.
         */
        private val days = arrayOf("一", "二", "三", "四", "五", "六", "日")

        fun buildWeekViews(
            context: Context,
            allCourses: List<CourseEntity>,
            week: Int,
            semester: String,
            maxRows: Int = 3,
        ): RemoteViews {
            val weekList = JSONArray()
            // Only courses whose week list contains the requested week become entries; day, start
            // and end are copied as stored.
            allCourses.filter { it.weekList().contains(week) }.forEach {
                weekList.put(
                    JSONObject()
                        .put("name", it.name)
                        .put("day", it.dayOfWeek)
                        .put("start", it.startPeriod)
                        .put("end", it.endPeriod)
                        .put("location", it.location)
                        .put("teacher", it.teacher)
                )
            }
            // A planner snapshot with a valid start date replaces the list with its per-day courses
            val plannerSnapshot = PlannerSnapshot.read(context)
            if (plannerSnapshot != null) {
                val meta = plannerSnapshot
                    .optJSONObject("personal")
                    ?.optJSONObject("schedule")
                    ?.optJSONObject("meta") ?: JSONObject()
                // A missing meta or any parse failure yields null, and the course-based list is then kept. A start
                // date that falls on a Wednesday (dayOfWeek value 3) is moved back 2 days to its
                // Monday.
                val startDate = runCatching {
                    val date = LocalDate.parse(meta.getString("startDate"))
                    date.minusDays((date.dayOfWeek.value - 1).toLong())
                }.getOrNull()
                if (startDate != null) {
                    // JSONArray has no clear method, so entries are removed from the end until it
                    // is empty.
                    while (weekList.length() > 0) weekList.remove(weekList.length() - 1)
                    // Week 1 is the start Monday itself, and week 3 is two weeks after it.
                    val monday = startDate.plusWeeks((week - 1).toLong())
                    for (offset in 0..6) {
                        // The day is derived from the offset rather than read from the course, so
                        // offset 0 (Monday) becomes day 1, matching the ISO numbering used by
                        // build.
                        PlannerSnapshot.courses(context, monday.plusDays(offset.toLong())).orEmpty().forEach {
                            weekList.put(
                                JSONObject()
                                    .put("name", it.name)
                                    .put("day", offset + 1)
                                    .put("start", it.startPeriod)
                                    .put("end", it.endPeriod)
                                    .put("location", it.location)
                                    .put("teacher", it.teacher)
                            )
                        }
                    }
                }
            }
            // No totalWeeks or weekOffset keys are set, so build falls back to 40 total weeks and
            // offset 0, meaning this week.
            return build(
                context,
                JSONObject()
                    .put("week", week)
                    .put("today", WeekUtils.todayOfWeek())
                    .put("weekList", weekList),
                maxRows,
            )
        }

        fun rowBudget(options: Bundle): Int {
            val height = options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                340,
            )
            // Height is taken from the minimum-height option, defaulting to 340 when absent, which
            // gives (340−130)/70 = 3 rows. A height of 200 gives 1 row, 100 gives 0 because −30/70
            // truncates to 0, and 600 is capped at 6.
            return ((height - 130) / 70).coerceIn(0, 6)
        }

        fun build(context: Context, data: JSONObject?, maxRows: Int = 3): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_week)

            // Request code 1 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so tapping
            // anywhere on the widget opens the main activity.
            val open = PendingIntent.getActivity(
                context, 1,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            views.setOnClickPendingIntent(R.id.widgetWeekRoot, open)
            views.setViewVisibility(R.id.widgetPrevWeek, View.GONE)
            views.setViewVisibility(R.id.widgetNextWeek, View.GONE)
            views.setTextViewText(R.id.widgetTitle, "每周课程")
            views.removeAllViews(R.id.widgetWeekGrid)
            // A null payload shows only the empty-state text; otherwise the grid is shown and the
            // empty text is hidden.
            views.setViewVisibility(R.id.widgetWeekGrid, if (data == null) View.GONE else View.VISIBLE)
            views.setViewVisibility(R.id.widgetEmpty, if (data == null) View.VISIBLE else View.GONE)
            views.setTextViewText(R.id.widgetEmpty, "打开课记，同步你的课表")

            val week = data?.optInt("week", 1) ?: 1
            val totalWeeks = data?.optInt("totalWeeks", 40)?.coerceIn(1, 40) ?: 40
            // The previous-week control is enabled only for weeks after 1, and next only before
            // totalWeeks. For example, week 40 with the default total of 40 disables next.
            // Disabled controls get the muted colour.
            listOf(
                R.id.widgetPrevWeek to (data != null && week > 1),
                R.id.widgetNextWeek to (data != null && week < totalWeeks),
            ).forEach { (id, enabled) ->
                views.setBoolean(id, "setEnabled", enabled)
                views.setTextColor(
                    id,
                    context.getColor(if (enabled) R.color.widget_accent else R.color.widget_muted),
                )
            }
            views.setTextViewText(R.id.widgetSubtitle, if (data == null) "未同步" else "第${week}周")
            views.setContentDescription(R.id.widgetSubtitle, "第${week}周")

            // With no data, the header and empty state are already set, so no grid is built.
            if (data == null) return views

            // A missing weekList yields an empty list, non-object entries are skipped, and days
            // outside 1..7 are dropped. sortedBy is stable, so courses with equal start periods
            // keep their insertion order.
            val courses = data.optJSONArray("weekList").let { array ->
                (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
            }
                .filter { it.optInt("day") in 1..7 }
                .sortedBy { it.optInt("start") }
            // Any nonzero offset switches the summary wording and turns off today highlighting in
            // the columns below.
            val offset = data.optInt("weekOffset", 0)
            views.setTextViewText(
                R.id.widgetWeekSummary,
                if (courses.isEmpty()) {
                    "这周没有课，留点时间给自己"
                } else {
                    "${if (offset == 0) "本周" else "该周"} ${courses.size} 次课 · ${if (offset == 0) "节次见卡片下方" else "点周次回本周"}"
                },
            )

            for (day in 1..7) {
                val dayView = RemoteViews(context.packageName, R.layout.widget_week_day)
                // If the payload has no today value, the system's current ISO day is used.
                val isToday = offset == 0 && day == data.optInt("today", LocalDate.now().dayOfWeek.value)
                dayView.setTextViewText(R.id.widgetDayName, days[day - 1])
                dayView.setInt(
                    R.id.widgetDayName,
                    "setBackgroundResource",
                    if (isToday) R.drawable.widget_week_today else 0,
                )
                dayView.setTextColor(
                    R.id.widgetDayName,
                    if (isToday) 0xFFFFFFFF.toInt() else context.getColor(R.color.widget_muted),
                )
                dayView.setContentDescription(R.id.widgetDayName, "星期${days[day - 1]}${if (isToday) "，今天" else ""}")
                dayView.removeAllViews(R.id.widgetDayCourses)

                // In today's column, a course drops out once the current time reaches the clock
                // time of its end period; other days keep all their courses.
                val dayCourses = courses.filter {
                    it.optInt("day") == day &&
                        !(isToday && LocalTime.now() >= PeriodClock.end(context, it.optInt("end")))
                }
                // maxRows is clamped to 0..6 here and in hiddenCount, so both agree on how many
                // cards are shown.
                dayCourses.take(maxRows.coerceIn(0, 6)).forEach { course ->
                    val courseView = RemoteViews(context.packageName, R.layout.widget_week_course)
                    val name = course.optString("name", "课程")
                    val period = "${course.optInt("start")}–${course.optInt("end")}"
                    courseView.setTextViewText(R.id.widgetWeekCourseName, name)
                    courseView.setTextViewText(R.id.widgetWeekCoursePeriod, period)
                    courseView.setContentDescription(
                        R.id.widgetWeekCourseRoot,
                        listOf(name, "第${period}节", course.optString("location"), course.optString("teacher"))
                            .filter { it.isNotBlank() }
                            .joinToString("，"),
                    )
                    dayView.addView(R.id.widgetDayCourses, courseView)
                }
                // The placeholder appears only for days without courses and only when at least one
                // row is allowed.
                if (dayCourses.isEmpty() && maxRows > 0) {
                    dayView.addView(R.id.widgetDayCourses, RemoteViews(context.packageName, R.layout.widget_week_empty))
                }
                // Five courses with maxRows 3 gives 2, shown as "+2". With maxRows 0, every course
                // that day counts as hidden.
                val hiddenCount = (dayCourses.size - maxRows.coerceIn(0, 6)).coerceAtLeast(0)
                // INVISIBLE rather than GONE keeps the label's space in the layout even when
                // nothing is hidden.
                dayView.setViewVisibility(R.id.widgetDayMore, if (hiddenCount > 0) View.VISIBLE else View.INVISIBLE)
                dayView.setTextViewText(R.id.widgetDayMore, "+$hiddenCount")
                dayView.setContentDescription(R.id.widgetDayMore, "还有${hiddenCount}次课，点按打开课表")
                views.addView(R.id.widgetWeekGrid, dayView)
            }
            return views
        }
    }
}
