package com.velvatro.app.ui.courses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 打开外语科目筛选菜单的点击回调。
 */
@Composable
private fun SetForeignMenuExpandedAction(
    foreignMenu: MutableState<Boolean>,
): () -> Unit = {
    foreignMenu.value = true
}
