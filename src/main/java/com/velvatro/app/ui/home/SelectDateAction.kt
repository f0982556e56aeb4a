package com.velvatro.app.ui.home

import java.time.LocalDate

/** 日历选中日期；日期为空时不处理。 */
internal fun selectDateAction(date: LocalDate?, onSelectDate: (LocalDate) -> Unit): () -> Unit = {
    date?.let(onSelectDate)
}
