/*
 * Drives CourseReminders through to a posted notification. configure finds the next course, writes
 * its label into nextLabel, stores the plan as JSON under "plan" in the "course_reminders"
 * preferences, and arms an AlarmManager broadcast. When that broadcast arrives, the receiver
 * checks the stored plan before posting. The course comes either from a Room row inserted directly
 * or from a PlannerSnapshot. Both tests first save the session and the secure "owner" entry for
 * u-1001, so the data and the reminder belong to that user.
 */
package com.velvatro.app.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.velvatro.app.ClassNoteApp
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.planner.PlannerSnapshot
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CourseReminderReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<ClassNoteApp>()

    private fun waitFor(done: () -> Boolean) {
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    @Test fun theAlarmPostsTheNextCourseForItsOwner() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CloudSession(app).save("student", "token-1", "u-1001")
        SecureStore(app, "cloud_data_secure").put("owner", "u-1001")
        // dayOfWeek values run 1 to 7, Monday to Sunday. If today is Sunday (7), tomorrow is 1.
        // Using tomorrow puts the course ahead of the current time whenever the test runs, and
        // weeksCsv "1,2,…,20" includes it in every one of twenty weeks.
        val tomorrow = LocalDate.now().plusDays(1).dayOfWeek.value
        runBlocking {
            app.database.courseDao().insert(
                CourseEntity(name = "高等数学", location = "A101", dayOfWeek = tomorrow, startPeriod = 1, endPeriod = 2, weeksCsv = (1..20).joinToString(","))
            )
        }
        CourseReminders.configure(app, enabled = true, minutes = 15)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Only alarms whose PendingIntent carries the COURSE_REMINDER action count, so any other
        // alarm the app sets is ignored.
        fun armed() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }.filter { it.action == "com.velvatro.app.COURSE_REMINDER" }
        // The label and the alarm are produced off the test thread, so the test polls until both
        // exist.
        waitFor { CourseReminders.nextLabel.value.contains("高等数学") && armed().isNotEmpty() }

        // The armed alarm carries the plan's nonce; its time is made due, then it fires.
        val fire = armed().single()
        val prefs = app.getSharedPreferences("course_reminders", Context.MODE_PRIVATE)
        // Rewriting trigger to 0 leaves the stored plan otherwise intact but makes its time
        // already past. commit writes synchronously, so the receiver reads the new value.
        prefs.edit().putString("plan", JSONObject(prefs.getString("plan", "")!!).put("trigger", 0L).toString()).commit()
        app.sendBroadcast(fire)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.isNotEmpty() }

        val posted = notifications.allNotifications.single()
        assertEquals("准备上课啦", posted.extras.getString(Notification.EXTRA_TITLE))
        // The text starts with name, then location, then further text that the test does not pin
        // down.
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("高等数学 · A101 · "))
        // The owner id travels in the notification's content intent, so tapping it can be matched
        // to the account that set the reminder.
        assertEquals("u-1001", shadowOf(posted.contentIntent).savedIntent.getStringExtra("course-reminder-owner"))
    }

    @Test fun aSnapshotStartTimeThatDoesNotParseIsSkipped() {
        CloudSession(app).save("student", "token-1", "u-1001")
        SecureStore(app, "cloud_data_secure").put("owner", "u-1001")
        // The date is taken in Asia/Shanghai, two days ahead. startDate is set 14 days before it,
        // so that day sits inside the 18-week term. The entries carry an empty weeks array.
        val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(2)
        fun entry(id: String, name: String, period: Int) = JSONObject().put("id", id).put("name", name)
            .put("dayOfWeek", day.dayOfWeek.value).put("startPeriod", period).put("endPeriod", period).put("weeks", JSONArray())
        val schedule = JSONObject().put("meta", JSONObject().put("startDate", day.minusDays(14).toString()).put("totalWeeks", 18))
            .put("entries", JSONArray().put(entry("c1", "早读", 1)).put(entry("c2", "大学英语", 3)))
            .put("periodTimes", JSONObject().put("1", JSONObject().put("start", "7:30").put("end", "8:15")))
        PlannerSnapshot.save(app, JSONObject().put("personal", JSONObject().put("revision", 1).put("schedule", schedule))
            .put("planner", JSONObject().put("revision", 1)))
        CourseReminders.configure(app, enabled = true, minutes = 15)
        // The wait ends only if the label names the period-3 course, so the entry with the
        // unparsable start must be skipped rather than stop the plan. If this never happens,
        // waitFor times out.
        waitFor { CourseReminders.nextLabel.value.contains("大学英语") }
    }
}
