/*
 * Copies a file's bytes into a chosen content URI, shows a toast on any failure, then deletes the
 * file.
 */
package com.velvatro.app.ui.components

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveDownload(
    context: Context, uri: Uri, item: Pair<File, String>
) {
    try {
        // A null stream is turned into an exception so it gets the same error toast.
        val outputStream = context.contentResolver.openOutputStream(uri)
            ?: throw IllegalStateException("无法写入所选位置")
        outputStream.use { stream ->
            FileInputStream(item.first).use { input -> input.copyTo(stream) }
        }
    } catch (e: Exception) {
        // Toasts need the main thread, so the error is shown there.
        withContext(Dispatchers.Main) { showExportError(context, e) }
    } finally {
        // The temporary source file is removed whether or not the copy succeeded.
        item.first.delete()
    }
}
