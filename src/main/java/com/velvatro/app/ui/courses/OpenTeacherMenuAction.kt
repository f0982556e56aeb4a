package com.velvatro.app.ui.courses

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 打开英语教师筛选菜单的点击回调。
 */
@Composable
private fun OpenTeacherMenuAction(teacherMenu: MutableState<Boolean>): () -> Unit = {
    teacherMenu.value = true
}
