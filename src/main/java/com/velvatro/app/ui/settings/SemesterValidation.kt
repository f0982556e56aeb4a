/*
 * Checks a schedule entity and returns the first matching error message, or null when it is valid.
 * Week counts are checked first, then the date strings, which must parse as ISO dates when not
 * blank.
 */
package com.velvatro.app.ui.settings

import com.velvatro.app.data.model.ScheduleMetaEntity
import java.time.LocalDate

fun validateSemester(
    value: ScheduleMetaEntity,
): String? = when {
        value.totalWeeks !in 1..60 -> "总周数应为 1～60 周"
        // The allowed range follows totalWeeks: a total of 20 rejects an override of 0 or 21.
        value.currentWeekOverride != null &&
            value.currentWeekOverride !in 1..value.totalWeeks ->
            "当前周次不能超过总周数"
        else -> {
            val start = value.startDate.takeIf { it.isNotBlank() }?.toLocalDateOrNull()
            val end = value.endDate.takeIf { it.isNotBlank() }?.toLocalDateOrNull()
            when {
                start == null && value.startDate.isNotBlank() -> "开课日期无效"
                end == null && value.endDate.isNotBlank() -> "结束日期无效"
                // A start date or a manual current week is required, so a blank start with an
                // override of 5 passes.
                start == null && value.currentWeekOverride == null ->
                    "请选择开课日期，或手动设置当前周次"
                start != null && end != null && end < start -> "结束日期不能早于开课日期"
                else -> null
            }
        }
    }

/**
 * Returns null instead of throwing when the text cannot be parsed.
 */
private fun String.toLocalDateOrNull() = runCatching { LocalDate.parse(this) }.getOrNull()
