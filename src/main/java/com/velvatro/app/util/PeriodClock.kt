/*
 * The start and end times of periods 1..11, stored on the device (defaults: the usual day from 08:00,
 * 45 minutes a period). Every change keeps the periods in order within one day, bumps revision and
 * asks the widgets and course reminders to update. export/restore use the {"n": {start, end}} shape
 * of a schedule's periodTimes.
 */
package com.velvatro.app.util

import android.content.Context
import com.velvatro.app.reminder.CourseReminders
import com.velvatro.app.widget.ScheduleWidgetUpdater
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object PeriodClock {
    const val COUNT = 11
    private val defaultStarts = listOf("08:00", "08:55", "09:55", "10:50", "13:30", "14:25", "15:20", "16:15", "18:00", "18:55", "19:50")
    private val changes = MutableStateFlow(0)
    val revision: StateFlow<Int> = changes

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences("period_clock", Context.MODE_PRIVATE)
    private fun stored(context: Context, key: String) =
        prefs(context).getString(key, null)?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

    /** Periods outside 1..11 read as the nearest of them. */
    fun start(context: Context, period: Int): LocalTime {
        val n = period.coerceIn(1, COUNT)
        return stored(context, "start_$n") ?: LocalTime.parse(defaultStarts[n - 1])
    }

    fun end(context: Context, period: Int): LocalTime {
        val n = period.coerceIn(1, COUNT)
        return stored(context, "end_$n") ?: LocalTime.parse(defaultStarts[n - 1]).plusMinutes(45)
    }

    fun set(context: Context, period: Int, start: String, end: String) = save(context, period, LocalTime.parse(start), LocalTime.parse(end))

    fun save(context: Context, period: Int, start: LocalTime, end: LocalTime) {
        require(period in 1..COUNT) { "没有第 $period 节" }
        write(context, mapOf(period to (start to end)))
    }

    /** Moves [first] and every later period by [minutes] (already signed). */
    fun ripple(context: Context, first: Int, minutes: Int, forward: Boolean) = shift(context, first..COUNT, minutes.toLong())

    /** Moves every period in [periods] by [minutes]; no time may leave the day. */
    fun shift(context: Context, periods: IntRange, minutes: Long) {
        val moved = (periods.first.coerceAtLeast(1)..periods.last.coerceAtMost(COUNT)).associateWith { n ->
            val (start, end) = start(context, n) to end(context, n)
            require(start.toSecondOfDay() + minutes * 60 >= 0 && end.toSecondOfDay() + minutes * 60 < 86_400) { "调整后超出当天时间" }
            start.plusMinutes(minutes) to end.plusMinutes(minutes)
        }
        write(context, moved)
    }

    fun export(context: Context): JSONObject = JSONObject().apply {
        for (n in 1..COUNT) put(n.toString(), JSONObject().put("start", start(context, n).toString()).put("end", end(context, n).toString()))
    }

    /** Replaces the stored times with those of [json]; periods it lacks or gives unreadably go back to their defaults. */
    fun restore(context: Context, json: JSONObject) {
        val editor = prefs(context).edit().clear()
        for (n in 1..COUNT) {
            val item = json.optJSONObject(n.toString()) ?: continue
            val start = runCatching { LocalTime.parse(item.getString("start")) }.getOrNull() ?: continue
            val end = runCatching { LocalTime.parse(item.getString("end")) }.getOrNull() ?: continue
            if (start < end) editor.putString("start_$n", start.toString()).putString("end_$n", end.toString())
        }
        editor.commit()
        changed(context)
    }

    private fun write(context: Context, times: Map<Int, Pair<LocalTime, LocalTime>>) {
        val all = (1..COUNT).map { n -> times[n] ?: (start(context, n) to end(context, n)) }
        all.forEachIndexed { index, (start, end) ->
            require(start < end) { "第 ${index + 1} 节的结束时间必须晚于开始时间" }
            if (index > 0) require(all[index - 1].second <= start) { "第 ${index + 1} 节不能早于第 $index 节结束" }
        }
        val editor = prefs(context).edit()
        times.forEach { (n, time) -> editor.putString("start_$n", time.first.toString()).putString("end_$n", time.second.toString()) }
        editor.commit()
        changed(context)
    }

    @Synchronized
    private fun changed(context: Context) {
        changes.value += 1
        ScheduleWidgetUpdater.requestUpdate(context)
        CourseReminders.requestReschedule(context)
    }
}
