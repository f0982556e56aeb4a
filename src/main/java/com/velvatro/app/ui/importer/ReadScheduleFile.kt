/*
 * Copies a content Uri into memory in 8 KB chunks under an 8,000,000-byte cap, then hands the
 * bytes to ScheduleFileReader to turn into text.
 */
package com.velvatro.app.ui.importer

import android.content.Context
import android.net.Uri
import com.velvatro.app.data.parser.ScheduleFileReader
import java.io.ByteArrayOutputStream

/** Reads a picked file and returns its text. */
internal fun readScheduleFile(context: Context, uri: Uri): String {
    return context.contentResolver.openInputStream(uri)?.use { input ->
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // The check runs before writing, so the buffer never passes the cap: at 7,995,000
            // bytes, an 8192-byte read would reach 8,003,192 and throws instead.
            if (buffer.size() + read > 8_000_000) throw IllegalArgumentException("文件超过8MB")
            buffer.write(chunk, 0, read)
        }
        ScheduleFileReader.read(buffer.toByteArray())
    } ?: throw IllegalStateException("无法读取文件")
}
