package com.velvatro.app.ui.courses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 选择具体外语科目并标记筛选结果需要刷新的回调。
 */
@Composable
internal fun SelectSubjectAction(
    subject: String,
    foreignSubject: MutableState<String>,
    selectedEnglishTeacher: MutableState<String?>,
    filterDirty: MutableState<Boolean>,
    foreignMenu: MutableState<Boolean>,
): () -> Unit = {
    foreignSubject.value = subject
    if (subject != "英语") selectedEnglishTeacher.value = null
    filterDirty.value = true
    foreignMenu.value = false
}
