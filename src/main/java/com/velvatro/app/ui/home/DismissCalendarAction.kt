package com.velvatro.app.ui.home

import androidx.compose.runtime.MutableState

/** 关闭日历弹窗回调。 */
internal fun dismissCalendarAction(showCalendar: MutableState<Boolean>): () -> Unit = { showCalendar.value = false }
