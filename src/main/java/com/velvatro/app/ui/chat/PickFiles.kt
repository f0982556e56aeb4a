/*
 * Reads picked files into chat attachments off the main thread, holding the busy flag for the
 * duration and reporting the result in status.
 */
package com.velvatro.app.ui.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedFiles(
    busy: MutableState<Boolean>,
    uris: List<Uri>,
    attachments: MutableState<List<ChatAttachment>>,
    context: Context,
    status: MutableState<String>
) {
    busy.value = true
    try {
        val next = withContext(Dispatchers.IO) {
            // Only free slots are read: with three attached and five picked, one is read.
            uris.take((4 - attachments.value.size).coerceAtLeast(0)).map { readAttachment(context, it) }
        }
        val totalLength = (attachments.value + next).sumOf { it.data.length }
        // Failing throws before the append, so the list stays unchanged.
        require(totalLength <= 6_000_000) { "附件总大小过大，请减少附件数量或压缩图片" }
        attachments.value = attachments.value + next
        status.value = "已添加 ${next.size} 个附件"
    } catch (e: Exception) {
        status.value = e.message ?: "附件读取失败"
    } finally {
        busy.value = false
    }
}
