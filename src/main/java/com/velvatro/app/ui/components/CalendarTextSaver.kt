/*
 * Writes text as UTF-8 bytes to a content URI and shows a toast on any failure.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCalendar(context: Context, uri: Uri, text: String) {
    // A null stream counts as a failure; the error toast is shown on the main thread.
    try {
        (context.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("无法写入所选位置")).use { stream ->
            stream.write(text.toByteArray(Charsets.UTF_8))
        }
    } catch (e: Exception) { withContext(Dispatchers.Main) { showExportError(context, e) } }
}
