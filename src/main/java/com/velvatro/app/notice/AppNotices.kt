/*
 * The signed-in account's notices: refresh fetches them from /api/notices, keeps the reply in the
 * planner's offline cache, and announces notices not seen before through popup (shown by
 * NoticePopup) and a system notification that opens the notice page for the same owner. schedule
 * arms the background check that NoticeJobService runs about every 15 minutes.
 */
package com.velvatro.app.notice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.velvatro.app.MainActivity
import com.velvatro.app.R
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.planner.PlannerOfflineStore
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

object AppNotices {
    private const val CHANNEL = "app_notices"
    private const val NOTIFICATION_ID = 7303
    private const val JOB = 7403
    /** Set by a notice notification tap; the shell navigates to the notice page and resets it. */
    val openPage = MutableStateFlow(false)
    /** The newest notice not announced before, shown by NoticePopup until dismissed or opened. */
    val popup = MutableStateFlow<JSONObject?>(null)
    private fun prefs(c: Context) = c.getSharedPreferences("app_notices", Context.MODE_PRIVATE)

    fun schedule(context: Context) {
        runCatching {
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(JOB, ComponentName(context, NoticeJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000L).build()
            )
        }
    }

    /** Returns the server reply ({items: [...]}), or null without a session or after an account switch. */
    suspend fun refresh(context: Context): JSONObject? {
        val session = CloudSession(context)
        val token = session.token ?: return null
        val owner = session.userId ?: return null
        val reply = CloudApi.call("/api/notices", token = token)
        if (CloudSession(context).token != token) return null
        val items = reply.optJSONArray("items") ?: JSONArray().also { reply.put("items", it) }
        PlannerOfflineStore.write(context, "/api/notices", JSONObject().put("at", System.currentTimeMillis()).put("value", reply).toString())
        val seen = prefs(context).getStringSet("seen-$owner", emptySet()).orEmpty()
        val all = List(items.length()) { items.getJSONObject(it) }
        prefs(context).edit().putStringSet("seen-$owner", seen + all.map { it.optString("id") }).apply()
        all.firstOrNull { !it.optBoolean("read") && it.optString("id") !in seen }?.let { show(context, it, owner) }
        return reply
    }

    /** Marks one notice read on the server and returns the notice as now read. */
    suspend fun markRead(context: Context, notice: JSONObject): JSONObject {
        val token = CloudSession(context).token ?: error("请先登录")
        CloudApi.call("/api/notices/${notice.getString("id")}/read", "POST", JSONObject(), token)
        if (popup.value?.optString("id") == notice.optString("id")) popup.value = null
        return JSONObject(notice.toString()).put("read", true)
    }

    fun clear(context: Context) {
        popup.value = null
        openPage.value = false
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    private fun show(c: Context, notice: JSONObject, owner: String) {
        popup.value = notice
        c.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "通知公告", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(
            c, NOTIFICATION_ID,
            Intent(c, MainActivity::class.java).putExtra("notice-owner", owner)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_course_reminder)
            .setContentTitle("新公告 · ${notice.optString("title")}").setContentText(notice.optString("body"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.optString("body")))
            .setContentIntent(open).setAutoCancel(true).build()
        try {
            NotificationManagerCompat.from(c).notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }
}
