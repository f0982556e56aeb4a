package com.velvatro.app.ui.courses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 关闭英语教师筛选菜单的回调。
 */
@Composable
private fun CloseTeacherMenuAction(teacherMenu: MutableState<Boolean>): () -> Unit = {
    teacherMenu.value = false
}
