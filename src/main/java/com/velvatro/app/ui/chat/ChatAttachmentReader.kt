/*
 * Holds helpers for the chat screen: small accessors that read and write Compose MutableState
 * holders, a flattener that turns message content into plain text, and a reader that turns a
 * picked content URI into a base64 ChatAttachment. The attachment path looks up the display name
 * and MIME type, then streams the bytes with a 20 MB cap. Images are downsampled and re-encoded as
 * JPEG that must stay under 4 MB, while PDF, DOCX and TXT files are accepted as they are when
 * under 4 MB. Failures are thrown as IllegalArgumentException carrying a user-facing message.
 */
package com.velvatro.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONArray

private fun readInput(state: MutableState<TextFieldValue>) = state.value
private fun setInput(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
private fun readText(state: MutableState<String>) = state.value
private fun writeText(state: MutableState<String>, value: String) { state.value = value }
private fun readBooleanState(state: MutableState<Boolean>) = state.value
private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIntState(state: MutableState<Int>) = state.value
private fun writeIntState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFlagState(state: MutableState<Boolean>) = state.value
private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * A String is returned as is. A JSONArray is read as a list of parts, keeping each object's
 * non-blank text field joined by newlines, so [{text:a},{image},{text:b}] gives "a\nb". Anything
 * else uses toString, and null gives an empty string.
 */
internal fun chatContentText(value: Any?): String = when (value) {
    is String -> value
    is JSONArray -> (0 until value.length())
        .mapNotNull { index -> value.optJSONObject(index)?.optString("text")?.takeIf(String::isNotBlank) }
        .joinToString("\n")
    else -> value?.toString().orEmpty()
}

// Reads a picked file into a base64 attachment; images are downscaled and re-encoded as JPEG.
internal fun readAttachment(context: Context, uri: Uri): ChatAttachment {
    // Falls back to "attachment" when the query returns no cursor, no row or a null name.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: "attachment"
    val mime = context.contentResolver.getType(uri)?.lowercase(Locale.ROOT) ?: "application/octet-stream"
    val rawBytes = context.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The total is checked before each write, so reading stops as soon as the running size
            // would pass 20 MB instead of buffering the whole file first.
            if (output.size() + read > 20 * 1024 * 1024) {
                throw IllegalArgumentException("附件原文件超过 20 MB，请先压缩")
            }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: throw IllegalArgumentException("无法读取 $name")
    if (rawBytes.size > 20 * 1024 * 1024) {
        throw IllegalArgumentException("附件原文件超过 20 MB，请先压缩")
    }

    if (mime.startsWith("image/")) {
        // This first pass decodes only the dimensions, so no pixel memory is allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, bounds)
        var sampleSize = 1
        // Doubles the sample size until both sides fit within 3600 px. For example, 8000x6000 goes
        // from 1 to 2 (4000x3000) and then to 4 (2000x1500), so the sample size ends at 4.
        while (bounds.outWidth / sampleSize > 3600 || bounds.outHeight / sampleSize > 3600) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeByteArray(
            rawBytes,
            0,
            rawBytes.size,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: throw IllegalArgumentException("图片无法读取")
        // Uses the smaller of the two ratios so the aspect ratio is kept; a 2000x1500 decode gets
        // a ratio of 0.9 and becomes 1800x1350.
        val scaled = if (decoded.width > 1800 || decoded.height > 1800) {
            val ratio = minOf(
                1800f / decoded.width,
                1800f / decoded.height,
            )
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * ratio).toInt(),
                (decoded.height * ratio).toInt(),
                true,
            )
        } else decoded
        val compressed = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 78, compressed)
        // The scaled copy is recycled only when it is a separate bitmap, and both recycles come
        // after compress has read the pixels.
        if (scaled !== decoded) scaled.recycle()
        decoded.recycle()
        val imageBytes = compressed.toByteArray()
        if (imageBytes.size > 4 * 1024 * 1024) {
            throw IllegalArgumentException("图片压缩后仍超过 4 MB")
        }
        // The MIME type is reported as image/jpeg whatever the source type was, because the bytes
        // were re-encoded.
        return ChatAttachment(
            name,
            "image/jpeg",
            Base64.encodeToString(imageBytes, Base64.NO_WRAP),
        )
    }
    if (rawBytes.size > 4 * 1024 * 1024) {
        throw IllegalArgumentException("$name 超过 4 MB")
    }
    // A file passes if either the resolver's MIME type or the name's extension matches, so a .pdf
    // with a generic MIME type is still accepted.
    val supportedDocument = mime == "application/pdf" ||
        mime.contains("wordprocessingml") ||
        mime == "text/plain" ||
        name.endsWith(".pdf", true) ||
        name.endsWith(".docx", true) ||
        name.endsWith(".txt", true)
    if (!supportedDocument) {
        throw IllegalArgumentException("目前支持图片、PDF、DOCX 和 TXT")
    }
    return ChatAttachment(name, mime, Base64.encodeToString(rawBytes, Base64.NO_WRAP))
}

/**
 * These setters let other chat code push new values into shared state holders.
 */
internal fun setInputValue(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
internal fun setTitleText(state: MutableState<String>, value: String) { state.value = value }
internal fun setAttachments(state: MutableState<List<ChatAttachment>>, value: List<ChatAttachment>) { state.value = value }
internal fun setErrorText(state: MutableState<String>, value: String) { state.value = value }
internal fun setStatusText(state: MutableState<String>, value: String) { state.value = value }
internal fun setHintText(state: MutableState<String>, value: String) { state.value = value }
