/*
 * Shows the top bar title from the editor-open flag, picking the editing label when open and the
 * local-notes label otherwise.
 */
package com.velvatro.app.ui.notes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NoteTitleText(
    private val editorOpenState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (editorOpenState.value) "编辑笔记" else "本地笔记")
    }
}
