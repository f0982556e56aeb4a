/*
 * Keeps the schedule widgets (today, two days, week) current. requestUpdate asks every placed
 * widget of those kinds to redraw; scheduleRefresh arms one alarm for the next period end today,
 * or the next midnight, so ended classes drop out and a new day turns over without the app open.
 */
package com.velvatro.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.velvatro.app.util.PeriodClock
import java.time.LocalDateTime
import java.time.ZoneId

object ScheduleWidgetUpdater {
    private val providers = listOf(TodayScheduleWidget::class.java, TwoDayScheduleWidget::class.java, WeekScheduleWidget::class.java)

    fun requestUpdate(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        providers.forEach { provider ->
            val ids = manager.getAppWidgetIds(ComponentName(context, provider))
            if (ids.isNotEmpty()) context.sendBroadcast(
                Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            )
        }
    }

    fun scheduleRefresh(context: Context) {
        val now = LocalDateTime.now()
        val next = (1..PeriodClock.COUNT).map { PeriodClock.end(context, it) }.filter { it > now.toLocalTime() }.minOrNull()
            ?.let { now.toLocalDate().atTime(it) } ?: now.toLocalDate().plusDays(1).atStartOfDay()
        val pending = PendingIntent.getBroadcast(
            context, 7405, Intent(context, Receiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // One minute past the boundary, so the widgets see the class as ended.
        context.getSystemService(AlarmManager::class.java)
            .set(AlarmManager.RTC, next.plusMinutes(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), pending)
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = requestUpdate(context)
    }
}
