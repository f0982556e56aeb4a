package com.velvatro.app.ui.courses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 选择全部外语并标记筛选结果需要刷新的回调。
 */
@Composable
internal fun SelectForeignAction(
    foreignSubject: MutableState<String>,
    filterDirty: MutableState<Boolean>,
    foreignMenu: MutableState<Boolean>,
): () -> Unit = {
    foreignSubject.value = "foreign"
    filterDirty.value = true
    foreignMenu.value = false
}
