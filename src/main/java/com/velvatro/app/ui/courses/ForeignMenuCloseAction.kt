package com.velvatro.app.ui.courses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 关闭外语科目筛选菜单的回调。
 */
@Composable
private fun ForeignMenuCloseAction(
    foreignMenu: MutableState<Boolean>,
): () -> Unit = {
    foreignMenu.value = false
}
