/*
 * Holds the settings for one import. The constructor throws IllegalArgumentException if the
 * semester id is blank, the start date is not a Monday, or totalWeeks is outside 1–60.
 */
package com.velvatro.app.data.importer

import java.time.LocalDate

data class ImportOptions(
    val semesterId: String,
    val startDate: LocalDate,
    val totalWeeks: Int = 20,
    val bells: List<BellSlot> = emptyList(),
    val schoolName: String = "",
    val className: String = "",
    val major: String = ""
) {
    init {
        require(semesterId.isNotBlank()) { "请填写学期名称" }
        require(startDate.dayOfWeek.value == 1) { "第一周开始日期须为周一" }
        require(totalWeeks in 1..60) { "学期周数须为1至60" }
    }
}
