/*
 * Adds picked images as chat attachments, reading them on the IO dispatcher and setting status to
 * a count or an error message.
 */
package com.velvatro.app.ui.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedImages(
    busy: MutableState<Boolean>,
    uris: List<Uri>,
    attachments: MutableState<List<ChatAttachment>>,
    context: Context,
    status: MutableState<String>
) {
    busy.value = true
    try {
        val next = withContext(Dispatchers.IO) {
            // At most four attachments in total; a negative remainder is clamped to zero, so
            // nothing is read.
            uris.take((4 - attachments.value.size).coerceAtLeast(0)).map { readAttachment(context, it) }
        }
        val totalLength = (attachments.value + next).sumOf { it.data.length }
        // Combined data length over 6,000,000 throws into the catch.
        require(totalLength <= 6_000_000) { "附件总大小过大，请减少附件数量或压缩图片" }
        attachments.value = attachments.value + next
        status.value = "已添加 ${next.size} 张图片"
    } catch (e: Exception) {
        status.value = e.message ?: "图片读取失败"
    } finally {
        busy.value = false
    }
}
