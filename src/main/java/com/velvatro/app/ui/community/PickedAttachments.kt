/*
 * Turns a picked content URI into an attachment and appends it to the shared list, checking size
 * at three stages. The name and type come from the content resolver; the bytes are then read,
 * normalized and Base64 encoded. The list grows only if its total stays under the cap, and every
 * failure ends up in the notice.
 */
package com.velvatro.app.ui.community

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedAttachment(
    context: Context,
    uri: Uri,
    attachments: MutableState<List<CircleAttachment>>,
    notice: MutableState<String?>,
) {
    try {
        val attachment = withContext(Dispatchers.IO) {
            // Falls back to a generic name when the query returns null or finds no rows.
            val name = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else "附件"
            } ?: "附件"
            val rawType = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // Reading in chunks lets the 12 MB check (12,582,912 bytes) fire before the oversized
            // chunk is buffered; a null stream throws through error().
            val rawBytes = context.contentResolver.openInputStream(uri)?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stop reading once the raw input exceeds 12 MB.
                    if (output.size() + read > 12 * 1024 * 1024) {
                        throw IllegalArgumentException("原始附件过大，请压缩后重试")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: error("无法读取附件")
            val normalized = normalizeAttachment(rawType, rawBytes)
            if (normalized.size > 5 * 1024 * 1024) {
                throw IllegalArgumentException("单个附件不能超过 5 MB")
            }
            // Images are labelled image/jpeg whatever their original type; all other files keep
            // the type the resolver reported.
            val contentType = if (rawType.startsWith("image/")) "image/jpeg" else rawType
            CircleAttachment(
                name = attachmentFileName(name, contentType),
                mime = contentType,
                data = Base64.encodeToString(normalized, Base64.NO_WRAP),
            )
        }
        val next = attachments.value + attachment
        // The cap counts Base64 characters. A 5 MB attachment (5,242,880 bytes) encodes to
        // 6,990,508 characters, so two such files exceed 10,500,000, the second is rejected, and
        // the list stays unchanged.
        if (next.sumOf { it.data.length } > 10_500_000) {
            throw IllegalArgumentException("单次附件总量过大，请分开发送")
        }
        attachments.value = next
        notice.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        notice.value = error.message ?: "附件读取失败"
    }
}
