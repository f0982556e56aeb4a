/*
 * Background update check: refresh asks the server for the current release and, when it is newer
 * than this build and carries a download, posts one notification per release and account. Tapping
 * it opens the update page for that same account through openPage.
 */
package com.velvatro.app.ui.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.velvatro.app.BuildConfig
import com.velvatro.app.MainActivity
import com.velvatro.app.R
import com.velvatro.app.data.cloud.CloudApi
import com.velvatro.app.data.cloud.CloudSession
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object AppUpdates {
    private const val CHANNEL = "app_updates"
    private const val NOTIFICATION_ID = 7304
    /** Set by an update notification tap; the shell navigates to the update page and resets it. */
    val openPage = MutableStateFlow(false)

    /** Returns the server reply, or null without a session or after an account switch. */
    suspend fun refresh(context: Context): JSONObject? {
        val session = CloudSession(context)
        val token = session.token ?: return null
        val owner = session.userId ?: return null
        val reply = CloudApi.appUpdate(token)
        if (CloudSession(context).token != token) return null
        val version = reply.optString("version")
        val code = reply.optInt("versionCode")
        if (reply.optString("url").isBlank() ||
            !AppUpdatePolicy.newer(version, code, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        ) return reply
        val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        if (prefs.getString("notified-$owner", null) == "$version#$code") return reply
        prefs.edit().putString("notified-$owner", "$version#$code").apply()
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "应用更新", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(
            context, NOTIFICATION_ID,
            Intent(context, MainActivity::class.java).putExtra("update-owner", owner)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_course_reminder)
            .setContentTitle("课记 $version 可更新").setContentText(reply.optString("notes").ifBlank { "点击查看更新" })
            .setContentIntent(open).setAutoCancel(true).build()
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
        return reply
    }
}
