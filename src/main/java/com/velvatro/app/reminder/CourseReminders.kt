/*
 * Schedules one exact alarm at a time for the signed-in account's next class reminder and shows
 * that reminder as a notification, plus an in-app popup while the app is in the foreground.
 * Scheduling and delivery both run under a single mutex. requestReschedule or an alarm broadcast
 * calls schedule, which computes the next alerts, stores them as a JSON "plan" with a random
 * nonce, and arms an alarm that carries that nonce. When the alarm arrives, receive checks the
 * nonce and runs schedule again; that second pass delivers the stored plan and arms the following
 * one. All preferences are keyed by, or checked against, the current owner, so one account's
 * alerts are never shown to another.
 */
package com.velvatro.app.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.velvatro.app.ClassNoteApp
import com.velvatro.app.MainActivity
import com.velvatro.app.R
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.data.cloud.SecureStore
import com.velvatro.app.planner.PlannerSnapshot
import com.velvatro.app.util.PeriodClock

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

object CourseReminders {
    const val CHANNEL = "course_reminders_v1"
    private const val FIRE = "com.velvatro.app.COURSE_REMINDER"
    private const val TEST = "com.velvatro.app.TEST_COURSE_REMINDER"
    private const val NOTIFICATION_ID = 7301
    /**
     * SupervisorJob keeps one failed reschedule from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    /**
     * Holds the in-app reminder shown while in the foreground; show sets it and clearVisible
     * resets it to null.
     */
    val popup = MutableStateFlow<ReminderPopup?>(null)
    /**
     * Human-readable status of the next reminder, updated by every schedule pass and by its
     * failure handler.
     */
    val nextLabel = MutableStateFlow("正在检查课表…")
    /** Whether the schedule should be opened; reset by clearVisible. */
    val openSchedule = MutableStateFlow(false)
    // Set while the app is in the foreground: reminders then also show as an
    // in-app popup and the notification is posted silently.
    @Volatile private var foreground = false
    fun setForeground(value: Boolean) { foreground = value }
    private fun prefs(c: Context) = c.getSharedPreferences("course_reminders", Context.MODE_PRIVATE)
    /**
     * Returns an owner only when a session token exists and the securely stored owner equals the
     * session's user id; any mismatch yields null, which disables everything below.
     */
    fun owner(c: Context): String? {
        val session = CloudSession(c); if (session.token == null) return null
        val stored = SecureStore(c, "cloud_data_secure").get("owner") ?: return null
        return stored.takeIf { it == session.userId }
    }

    /**
     * Settings are stored per owner, so each account keeps its own switch, defaulting to off.
     */
    fun enabled(c: Context) = owner(c)?.let { prefs(c).getBoolean("enabled-$it", false) } == true
    /**
     * Lead time in minutes, clamped to 0..120 and defaulting to 10 when no owner or value exists.
     */
    fun minutes(c: Context) = owner(c)?.let { prefs(c).getInt("minutes-$it", 10).coerceIn(0, 120) } ?: 10

    /**
     * Omitted arguments keep the current stored values, so callers can change just one setting;
     * with no owner nothing is written or rescheduled.
     */
    fun configure(c: Context, enabled: Boolean = enabled(c), minutes: Int = minutes(c)) {
        val key = owner(c) ?: return
        prefs(c).edit().putBoolean("enabled-$key", enabled).putInt("minutes-$key", minutes.coerceIn(0, 120)).apply()
        if (!enabled) clearVisible(c)
        requestReschedule(c)
    }

    fun createChannel(c: Context) {
        val channel = NotificationChannel(CHANNEL, "上课提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "上课前显示课程、教室和开始时间"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        c.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Creates the channel first so the channel lookup below finds it, then requires the runtime
     * permission on API 33+, app-level notifications, and a channel not set to IMPORTANCE_NONE.
     */
    fun notificationsAllowed(c: Context): Boolean {
        createChannel(c)
        return (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(c).areNotificationsEnabled() &&
            c.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL).importance != NotificationManager.IMPORTANCE_NONE
    }

    fun exactAllowed(c: Context) =
        Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * Request code and action separate the real and test alarms. Intent equality ignores extras,
     * so cancel(pending(c)) matches the armed alarm whatever its nonce, and FLAG_UPDATE_CURRENT
     * swaps in the new nonce.
     */
    private fun pending(c: Context, test: Boolean = false, nonce: String = "") = PendingIntent.getBroadcast(
        c,
        if (test) 7302 else 7301,
        Intent(c, CourseReminderReceiver::class.java).setAction(if (test) TEST else FIRE).putExtra("nonce", nonce),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Falls back to an inexact alarm when exact alarms are not permitted or the exact call throws
     * SecurityException, so a reminder is still armed, possibly late.
     */
    private fun arm(c: Context, time: Long, pi: PendingIntent) {
        val alarm = c.getSystemService(AlarmManager::class.java)
        try {
            if (exactAllowed(c)) alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi)
            else alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi)
        } catch (_: SecurityException) {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi)
        }
    }

    /**
     * Uses the application context because schedule casts it to ClassNoteApp. The mutex serializes
     * passes so two reschedules cannot interleave their cancel and store steps.
     */
    fun requestReschedule(context: Context) {
        val appContext = context.applicationContext
        scope.launch {
            lock.withLock {
                runCatching { schedule(appContext) }.onFailure {
                    nextLabel.value = "课表暂未就绪，打开课表后将重试"
                    Log.w("CourseReminders", "Unable to schedule", it)
                }
            }
        }
    }

    private suspend fun schedule(c: Context) {
        val alarm = c.getSystemService(AlarmManager::class.java)
        // The previous plan is read before it is removed below, so a due plan can still be
        // delivered in this pass.
        val storedPlan = prefs(c).getString("plan", "")
        val cachedPlan = runCatching { JSONObject(storedPlan.orEmpty()) }.getOrNull()
        val owner = owner(c)
        if (owner == null || !enabled(c)) {
            alarm.cancel(pending(c)); prefs(c).edit().remove("plan").apply()
            nextLabel.value = "上课提醒已关闭"; return
        }
        val repository = (c as ClassNoteApp).repository
        val courses = repository.getEnabledCourses()
        val meta = repository.getMeta()
        val advance = minutes(c)
        // Start times of periods 1 to 11, also passed to ReminderPlanner as a lookup.
        val periodStarts = (1..PeriodClock.COUNT).associateWith { PeriodClock.start(c, it) }
        val snapshotForFingerprint = PlannerSnapshot.read(c)
        val plannerRevisions = snapshotForFingerprint?.let {
            listOf(
                it.optJSONObject("personal")?.optLong("revision"),
                it.optJSONObject("planner")?.optLong("revision"),
            )
        }
        // Everything that affects reminder content goes into the fingerprint. Renaming a course or
        // changing the lead time from 10 to 15 gives a new signature, so an older stored plan is
        // no longer delivered.
        val scheduleFingerprint = listOf(
            courses.sortedBy { it.id }.map { listOf(it.id, it.name, it.location, it.dayOfWeek, it.startPeriod, it.weeksCsv) },
            meta?.startDate, meta?.endDate, meta?.totalWeeks, meta?.currentWeekOverride,
            periodStarts, advance, plannerRevisions
        ).toString()
        val signature = MessageDigest.getInstance("SHA-256").digest(scheduleFingerprint.toByteArray())
            .joinToString("") { "%02x".format(it) }

        // Replace every predecessor before storing the next plan. The lock
        // prevents another clear/schedule from interleaving with this mutation.
        if (owner(c) != owner || !enabled(c)) return
        alarm.cancel(pending(c)); prefs(c).edit().remove("plan").apply()

        // Delivers the previous plan only if it belongs to this owner, was built from the same
        // schedule data, and its trigger time has passed. This is how a FIRE broadcast actually
        // shows the reminder.
        if (cachedPlan?.optString("owner") == owner && cachedPlan.optString("signature") == signature &&
            System.currentTimeMillis() >= cachedPlan.getLong("trigger")
        ) deliverPlan(c, cachedPlan, owner)

        // Prefer PlannerSnapshot's alerts; if it has none, fall back to the
        // repository courses.
        val next = PlannerSnapshot.nextAlerts(c, advance)
            ?: ReminderPlanner.next(courses, meta, ZonedDateTime.now(), advance, periodStarts::getValue)
        // With nothing to remind, no alarm is armed and no plan is stored.
        if (next.isEmpty()) { nextLabel.value = "当前学期没有待提醒的课程"; return }
        val first = next.first()
        // A fresh nonce for each plan makes alarms armed for earlier plans fail the check in
        // receive.
        val nonce = UUID.randomUUID().toString()
        val plan = JSONObject().put("owner", owner).put("nonce", nonce).put("signature", signature)
            .put("trigger", first.remindsAt.toInstant().toEpochMilli())
            .put("starts", first.startsAt.toInstant().toEpochMilli())
            .put("courses", JSONArray().apply {
                // Every alert in next goes into the plan's list, while the trigger and start times
                // come from the first alert only.
                next.forEach { put(JSONObject().put("name", it.course.name).put("location", it.course.location)) }
            })
        prefs(c).edit().putString("plan", plan.toString()).apply()

        val nextAt = first.remindsAt.format(DateTimeFormatter.ofPattern("M月d日 HH:mm"))
        nextLabel.value = "下次：$nextAt · ${first.course.name}${if (next.size > 1) "等${next.size}门课" else ""}"
        arm(c, first.remindsAt.toInstant().toEpochMilli(), pending(c, nonce = nonce))
    }

    /**
     * Clears the popup, notification and test alarm state; the regular alarm and stored plan are
     * left for schedule to manage.
     */
    fun clearVisible(c: Context) {
        popup.value = null
        openSchedule.value = false
        NotificationManagerCompat.from(c).cancel(NOTIFICATION_ID)
        val alarm = c.getSystemService(AlarmManager::class.java)
        alarm.cancel(pending(c, true))
        prefs(c).edit().remove("test-owner").remove("test-nonce").apply()
    }

    // Revokes everything a logged-out account could still deliver: its pending
    // alarms, its stored plan and any visible alert. The async requestReschedule
    // below then re-checks the signed-out state.
    fun onLogout(c: Context) {
        clearVisible(c)
        c.getSystemService(AlarmManager::class.java).cancel(pending(c))
        prefs(c).edit().remove("plan").apply()
        requestReschedule(c)
    }

    /**
     * Arms a test alarm five seconds out; its owner and nonce are stored so receive can show it
     * once and only to the same account.
     */
    fun test(c: Context) {
        val owner = owner(c) ?: return
        val nonce = UUID.randomUUID().toString()
        prefs(c).edit().putString("test-owner", owner).putString("test-nonce", nonce).apply()
        arm(c, System.currentTimeMillis() + 5_000, pending(c, true, nonce))
    }

    internal suspend fun receive(c: Context, intent: Intent) {
        lock.withLock {
            // A test alarm is shown only if the owner and nonce still match. The keys are removed
            // before showing, so a repeated delivery shows nothing.
            if (intent.action == TEST) {
                val p = prefs(c)
                val owner = owner(c)
                if (owner != null && owner == p.getString("test-owner", null) &&
                    intent.getStringExtra("nonce") == p.getString("test-nonce", null)) {
                    p.edit().remove("test-nonce").remove("test-owner").apply()
                    show(c, "上课提醒 · 测试", "这是一条测试提醒。正式提醒会显示课程、教室和上课时间。", owner)
                }
                return
            }
            // Any other action just reschedules without delivering anything beyond what schedule
            // itself finds due.
            if (intent.action != FIRE) { schedule(c); return }
            val plan = runCatching { JSONObject(prefs(c).getString("plan", "") ?: "") }.getOrNull()
            // A missing plan or a nonce from an older plan means a stale alarm, which is ignored
            // without rescheduling.
            if (plan == null || intent.getStringExtra("nonce") != plan.optString("nonce")) return
            schedule(c)
        }
    }

    private fun deliverPlan(c: Context, plan: JSONObject, owner: String) {
        // Drops reminders more than two minutes past the start. For a class at 08:00, delivery at
        // 08:02:01 shows nothing.
        if (System.currentTimeMillis() > plan.getLong("starts") + 120_000) return
        val time = Instant.ofEpochMilli(plan.getLong("starts")).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
        val courses = plan.getJSONArray("courses")
        val lines = (0 until courses.length()).joinToString("\n") {
            val course = courses.getJSONObject(it)
            listOf(course.getString("name"), course.optString("location").ifBlank { "教室待定" }, "$time 上课").joinToString(" · ")
        }
        // The title depends on whether the start time has already passed at delivery.
        val title = if (System.currentTimeMillis() >= plan.getLong("starts")) "到上课时间了" else "准备上课啦"
        show(c, title, lines, owner)
    }

    private fun show(c: Context, title: String, text: String, owner: String) {
        // The owner can change between scheduling and showing, so it is checked again here.
        if (owner(c) != owner) return
        // Foreground ⇒ the in-app popup already shows it; post silently so the
        // visible reminder produces no duplicate sound.
        val quiet = foreground
        // The popup expires two minutes after it is posted.
        if (quiet) popup.value = ReminderPopup(title, text, owner, System.currentTimeMillis() + 120_000)
        // Without notification permission only the popup, if any, is shown.
        if (!notificationsAllowed(c)) return
        // Tapping the reminder brings the app forward; the intent carries the
        // alert's owner.
        val open = PendingIntent.getActivity(
            c, NOTIFICATION_ID,
            Intent(c, MainActivity::class.java)
                .putExtra("course-reminder-owner", owner)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The notification auto-cancels on tap and times out after 30 minutes. It is silent when
        // the popup already shows it.
        val notification = NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_course_reminder)
            .setContentTitle(title).setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).setTimeoutAfter(30 * 60_000L)
            .setSilent(quiet).build()
        // Permission may be revoked after the check above; the SecurityException is swallowed so
        // the receiver does not crash.
        try {
            NotificationManagerCompat.from(c).notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }
}
