/*
 * Loads a picked file into the paste text: it marks busy, passes prior parse state to invalidate,
 * reads on Dispatchers.IO, then stores the text with a ready message or puts the error message in
 * status.
 */
package com.velvatro.app.ui.importer

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers

/** File Picker result: read on the IO dispatcher and fill the paste area. */
internal suspend fun loadPickedFile(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    uri: Uri,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    text: androidx.compose.runtime.MutableState<String>,
    batch: androidx.compose.runtime.MutableState<com.velvatro.app.data.importer.ImportBatch?>,
    parsedOptions: androidx.compose.runtime.MutableState<com.velvatro.app.data.importer.ImportOptions?>,
    selected: androidx.compose.runtime.MutableState<Set<Int>>,
    acknowledged: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<String>,
    previewPage: androidx.compose.runtime.MutableState<Int>,
) {
    setBusy(busy, true)
    invalidate(batch, parsedOptions, selected, acknowledged, status, previewPage)
    try {
        val fileText = kotlinx.coroutines.withContext(Dispatchers.IO) {
            readScheduleFile(context, uri)
        }
        setText(text, fileText)
        setStatus(status, "文件已读取，确认学期设置后点击解析预览。")
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops rather than reporting it as a read
        // error; finally still clears busy.
        if (error is kotlinx.coroutines.CancellationException) throw error
        setStatus(status, error.message ?: "文件读取失败")
    } finally {
        setBusy(busy, false)
    }
}
