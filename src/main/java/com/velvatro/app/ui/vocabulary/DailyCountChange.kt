/*
 * Change callback that writes each incoming Float straight into the shared dailyCount state, with
 * no rounding or clamping.
 */
package com.velvatro.app.ui.vocabulary

import androidx.compose.runtime.MutableState

internal class DailyCountChange(
    private val dailyCount: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        dailyCount.value = value
    }
}
