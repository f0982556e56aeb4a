/*
 * Hosts the Compose Root and turns each launch intent into state changes. Planner and widget
 * intents go to their own handlers, while notification extras set observable open-page flags only
 * when the stored owner matches the current account. Intents reach handleLaunchIntent from both
 * onCreate and onNewIntent, and onStart and onStop keep CourseReminders told whether the app is in
 * the foreground.
 */
package com.velvatro.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.velvatro.app.data.cloud.CloudSession
import com.velvatro.app.notice.AppNotices
import com.velvatro.app.planner.PlannerIncoming
import com.velvatro.app.reminder.CourseReminders
import com.velvatro.app.ui.update.AppUpdates
import com.velvatro.app.widget.KnowledgeWidget

class MainActivity : ComponentActivity() {
    /** 处理启动 intent：规划/小组件入口，以及更新、公告、课前提醒通知的跳转（仅当属于当前用户时打开对应页面） */
    private fun handleLaunchIntent(intent: Intent?) {
        val context = this@MainActivity
        PlannerIncoming.accept(context, intent)
        KnowledgeWidget.acceptLaunch(context, intent)
        intent?.getStringExtra("update-owner")
            ?.let {
                if (it == CloudSession(context).userId) AppUpdates.openPage.value = true
                // The extra is removed whether or not the owner matched, so a notification for
                // another account is dropped and a second pass over the same intent finds nothing
                // to handle.
                intent.removeExtra("update-owner")
            }
        intent?.getStringExtra("notice-owner")
            ?.let {
                if (it == CloudSession(context).userId) AppNotices.openPage.value = true
                intent.removeExtra("notice-owner")
            }
        intent?.getStringExtra("course-reminder-owner")
            ?.let {
                if (it == CourseReminders.owner(context)) CourseReminders.openSchedule.value =
                    true
                intent.removeExtra("course-reminder-owner")
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this newest one.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        CourseReminders.setForeground(true)
        // App 进入前台后重新安排提醒
        CourseReminders.requestReschedule(this)
    }

    override fun onStop() {
        CourseReminders.setForeground(false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleLaunchIntent(intent)
        enableEdgeToEdge()
        setContent { Root() }
    }
}
