/*
 * Takes a calendar file handed to the app by an open or share intent and reads it from its content
 * URI on an IO coroutine. It caps the read at 8,000,000 bytes and checks that the text looks like
 * iCalendar or JSON. The text is stored as one pending value. Bumping revision then lets the UI
 * call take. Any failure is shown as a long toast on the main thread.
 */
package com.velvatro.app.planner

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** 系统打开/分享课表的一次性传递；消费后立即清空。 */
object PlannerIncoming {
    /**
     * Holds the time of the last accepted file, so each new file gives collectors a changed value.
     */
    val revision = MutableStateFlow(0L)
    @Volatile private var pending: String? = null
    /**
     * Returns the pending text and clears it under the lock, so a file is handed out once; when
     * nothing is pending, orEmpty gives an empty result.
     */
    @Synchronized fun take(): String = pending.also { pending = null }.orEmpty()
    fun accept(context: Context, intent: Intent?) {
        if (intent?.action !in listOf(Intent.ACTION_VIEW, Intent.ACTION_SEND)) return
        // The intent's data URI wins; otherwise the EXTRA_STREAM Uri is used, read with the typed
        // getter on API 33 and newer.
        val uri = intent?.data ?: if (Build.VERSION.SDK_INT >= 33) {
            intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else @Suppress("DEPRECATION") intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // Only content URIs go on; a null URI or any other scheme returns silently.
        if (uri?.scheme != ContentResolver.SCHEME_CONTENT) return
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val text = context.contentResolver.openInputStream(uri)?.use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(32768); var n: Int
                    while (input.read(buffer).also { n = it } >= 0) {
                        // The check runs before each write, so with 7,990,000 bytes held, a
                        // further 32,768-byte chunk throws instead of being added.
                        require(output.size() + n <= 8_000_000) { "课表文件超过8MB" }
                        output.write(buffer, 0, n)
                    }; String(output.toByteArray(), Charsets.UTF_8)
                } ?: error("无法读取课表文件")
                // Leading whitespace is skipped before the prefix test.
                require(text.trimStart().startsWith("BEGIN:VCALENDAR") || text.trimStart().startsWith("{")) { "请从导入页选择Excel、HTML或CSV原始文件" }
                // The text is stored before revision changes, so a collector that reacts and calls
                // take finds it.
                pending = text; revision.value = System.currentTimeMillis()
            } catch (e: Exception) { withContext(Dispatchers.Main) { Toast.makeText(context, "打开课表失败：${e.message}", Toast.LENGTH_LONG).show() } }
        }
    }
}
