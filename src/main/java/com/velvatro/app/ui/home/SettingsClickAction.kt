package com.velvatro.app.ui.home

import androidx.compose.runtime.MutableState

/** 设置点击：先关日历弹窗再跳转设置页。 */
internal fun settingsClickAction(
    onOpenSettings: () -> Unit,
    showCalendar: MutableState<Boolean>,
): () -> Unit = {
    showCalendar.value = false
    onOpenSettings()
}
