/*
 * Sets the current-week override: checked clears it to null, unchecked pins it to currentWeek.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SemesterOverrideToggle(private val currentWeek: Int, private val weeks: MutableIntState, private val override: MutableState<Int?>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The total is first limited to 1..60; for example, currentWeek 20 with 16 weeks gives 16.
        override.value = if (checked) null else currentWeek.coerceIn(1, weeks.intValue.coerceIn(1, 60))
    }
}
