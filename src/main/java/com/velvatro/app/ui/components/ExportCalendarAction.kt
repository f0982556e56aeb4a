/*
 * Exports calendar text as an .ics file, either through a save-document launcher or a share sheet.
 * Saving puts the text in shared state before launching the saver with a suggested name. Sharing
 * writes a cache file and offers it through a FileProvider URI.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.velvatro.app.data.cloud.CloudSession
import java.io.File

internal class ExportCalendarAction(
  private val context: Context,
  private val session: CloudSession,
  private val capturedToken: String?,
  private val alive: MutableState<Boolean>,
  private val calendarSaver: ManagedActivityResultLauncher<String, Uri?>,
  private val calendarExport: MutableState<String?>
) {
  fun perform(value: String, share: Boolean) {
    // Ignored once the screen is disposed or the session token has changed since capture.
    if (!alive.value || session.token != capturedToken) return
    if (!share) {
      calendarExport.value = value
      calendarSaver.launch("ClassNote-课表.ics")
      return
    }
    runCatching {
      // Each share overwrites the same cache file. The receiving app is granted read access to its
      // URI.
      val dir = File(context.cacheDir, "planner_exports").apply { mkdirs() }
      val file = File(dir, "ClassNote-课表.ics")
      file.writeText(value)
      val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file
      )
      context.startActivity(
        Intent.createChooser(
          Intent(Intent.ACTION_SEND)
            .setType("text/calendar")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
          "分享课表"
        )
      )
    }.onFailure {
      // Any failure, from writing the file to finding no share target, is shown as a long toast
      // with the exception message.
      Toast.makeText(context, "分享失败：${it.message}", Toast.LENGTH_LONG).show()
    }
  }
}

internal fun bridgeExportCalendar(
  session: CloudSession, capturedToken: String?, share: Boolean, value: String,
  calendarSaver: ManagedActivityResultLauncher<String, Uri?>, alive: MutableState<Boolean>,
  calendarExport: MutableState<String?>, context: Context
) = ExportCalendarAction(context, session, capturedToken, alive, calendarSaver, calendarExport).perform(value, share)
