/*
 * Shows the English-teacher filter caption from the shared nullable state.
 */
package com.velvatro.app.ui.courses

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 显示当前英语教师筛选值的按钮文案。
 */
@Composable
private fun EnglishTeacherLabel(selectedEnglishTeacher: MutableState<String?>) {
    // A null value means no teacher filter, so the fallback text is shown.
    Text("英语教师：${selectedEnglishTeacher.value ?: "全部"}")
}
