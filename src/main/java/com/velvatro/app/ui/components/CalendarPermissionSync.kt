/*
 * Counts calendar events and reports either the count or the exception message to the user in a
 * long toast.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun calendarPermissionGranted(context: Context) {
    try {
        // Counting runs on the IO dispatcher, and the toasts show back on the caller's dispatcher.
        val count = withContext(Dispatchers.IO) { countCalendarEvents(context) }
        Toast.makeText(context, "已同步 $count 条日历事件", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, "日历同步失败：${e.message}", Toast.LENGTH_LONG).show()
    }
}
