/*
 * Handles course reminder broadcasts by passing them to CourseReminders.receive on an IO
 * coroutine. goAsync keeps the broadcast open until finish runs in the finally block.
 */
package com.velvatro.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** 课程提醒的广播入口。 */
class CourseReminderReceiver : BroadcastReceiver() {
  /**
   * onReceive
   *
   * 在 IO 协程中限时处理提醒，结束后释放广播。
   */
  override fun onReceive(context: Context, intent: Intent) {
    val pendingResult = goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      try {
        // A run longer than 9 seconds throws a timeout exception, which is caught and logged.
        withTimeout(9_000) { CourseReminders.receive(context.applicationContext, intent) }
      } catch (e: Exception) {
        Log.w("CourseReminders", "Reminder delivery failed", e)
      } finally { pendingResult.finish() }
    }
  }
}
