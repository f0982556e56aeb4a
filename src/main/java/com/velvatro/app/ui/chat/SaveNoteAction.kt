/*
 * Saves the pending chat text as a note when invoked, then clears it and sets the status.
 */
package com.velvatro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.velvatro.app.ui.AppViewModel

internal class SaveNoteAction(
    private val model: AppViewModel,
    private val noteTitle: MutableState<String>,
    private val saveText: MutableState<String?>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Blank title gets a fixed default; null text saves as empty.
        model.saveNote(0L, 0L, noteTitle.value.ifBlank { "AI 对话摘录" }, saveText.value ?: "", emptyList())
        saveText.value = null
        status.value = "已保存到手机本地笔记"
    }
}
