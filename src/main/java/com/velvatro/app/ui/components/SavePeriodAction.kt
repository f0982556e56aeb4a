/*
 * Builds start and end times from the editor states and passes them to PeriodClock.save. The
 * editor closes only if that succeeds; otherwise the failure message goes to the error state.
 */
package com.velvatro.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvatro.app.util.PeriodClock
import java.time.LocalTime

internal class SavePeriodAction(
    private val context: Context,
    private val period: Int,
    private val startHourState: MutableIntState,
    private val startMinuteState: MutableIntState,
    private val endHourState: MutableIntState,
    private val endMinuteState: MutableIntState,
    private val targetState: MutableState<Int?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // LocalTime.of throws for an hour outside 0..23 or a minute outside 0..59, and runCatching
        // catches that as well as any failure in save. For example, an end hour of 24 never
        // reaches save.
        val result = runCatching {
            PeriodClock.save(
                context,
                period,
                LocalTime.of(startHourState.intValue, startMinuteState.intValue),
                LocalTime.of(endHourState.intValue, endMinuteState.intValue),
            )
        }
        // The target stays set on failure, so the same period can be corrected and saved again.
        if (result.isSuccess) targetState.value = null
        // The exception message is used if there is one, or else the fixed fallback text.
        result.exceptionOrNull()?.let { errorState.value = it.message ?: "时间无效" }
    }
}
