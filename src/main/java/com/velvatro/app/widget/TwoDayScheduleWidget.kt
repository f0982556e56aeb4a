/*
 * Renders the two-day widget. For each widget id it builds a layout with an app-launch click
 * target, fills the today and tomorrow containers from PlannerSnapshot, sets a date-range header
 * and pushes the views. Once all ids are done, it schedules a refresh. The work runs on an IO
 * coroutine under goAsync, and finish is called in finally.
 */
package com.velvatro.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.velvatro.app.MainActivity
import com.velvatro.app.R
import com.velvatro.app.planner.PlannerSnapshot
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 今明两天课表小组件 */
class TwoDayScheduleWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val today = LocalDate.now()
                for (id in ids) {
                    val views = RemoteViews(context.packageName, R.layout.widget_two_day)
                    // Request code 403 differs from the 0 used by the today widget, so the two
                    // widgets keep separate PendingIntents.
                    views.setOnClickPendingIntent(
                        R.id.widgetTwoRoot,
                        PendingIntent.getActivity(
                            context,
                            403,
                            Intent(context, MainActivity::class.java),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        ),
                    )
                    // Each pair links a day offset from today to its container: 0 is today and 1
                    // is tomorrow.
                    listOf(0 to R.id.widgetTwoToday, 1 to R.id.widgetTwoTomorrow).forEach { (offset, containerId) ->
                        val date = today.plusDays(offset.toLong())
                        // There is no repository fallback and no ended-course filter here, and a
                        // null snapshot is treated as no courses.
                        val courses = PlannerSnapshot.courses(context, date).orEmpty()
                        views.removeAllViews(containerId)
                        // The placeholder is added only for an empty day; take(3) below then adds
                        // nothing.
                        if (courses.isEmpty()) {
                            views.addView(
                                containerId,
                                RemoteViews(context.packageName, R.layout.widget_week_empty),
                            )
                        }
                        // Each day shows at most three courses as "start—end节 · location", and the
                        // location is printed even when blank.
                        courses.take(3).forEach { course ->
                            views.addView(
                                containerId,
                                RemoteViews(context.packageName, R.layout.widget_week_course).apply {
                                    setTextViewText(R.id.widgetWeekCourseName, course.name)
                                    setTextViewText(
                                        R.id.widgetWeekCoursePeriod,
                                        "${course.startPeriod}—${course.endPeriod}节 · ${course.location}",
                                    )
                                },
                            )
                        }
                    }
                    // plusDays rolls over month ends, so January 31 gives "1/31 — 2/1".
                    views.setTextViewText(
                        R.id.widgetTwoDate,
                        "${today.monthValue}/${today.dayOfMonth} — ${today.plusDays(1).monthValue}/${today.plusDays(1).dayOfMonth}",
                    )
                    manager.updateAppWidget(id, views)
                }
                // The refresh is scheduled once, after every id has been updated.
                ScheduleWidgetUpdater.scheduleRefresh(context)
            } finally {
                // finish is called in finally, so the broadcast is released even on failure.
                pending.finish()
            }
        }
    }
}
