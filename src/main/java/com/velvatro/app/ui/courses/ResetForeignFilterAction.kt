package com.velvatro.app.ui.courses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 重置外语筛选并标记结果需要刷新的回调。
 */
@Composable
internal fun ResetForeignFilterAction(
    foreignSubject: MutableState<String>,
    selectedEnglishTeacher: MutableState<String?>,
    filterDirty: MutableState<Boolean>,
    foreignMenu: MutableState<Boolean>,
): () -> Unit = {
    foreignSubject.value = "all"
    selectedEnglishTeacher.value = null
    filterDirty.value = true
    foreignMenu.value = false
}
