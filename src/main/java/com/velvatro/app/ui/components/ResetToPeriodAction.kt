/*
 * Loads one period's start and end times into the four editor hour and minute states. It then
 * clears any error and makes that period the edit target. The times are read again from
 * PeriodClock on every call.
 */
package com.velvatro.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvatro.app.util.PeriodClock

internal class ResetToPeriodAction(
    private val context: Context,
    private val period: Int,
    private val startHourState: MutableIntState,
    private val startMinuteState: MutableIntState,
    private val endHourState: MutableIntState,
    private val endMinuteState: MutableIntState,
    private val errorState: MutableState<String?>,
    private val targetState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        val start = PeriodClock.start(context, period)
        val end = PeriodClock.end(context, period)
        startHourState.intValue = start.hour
        startMinuteState.intValue = start.minute
        endHourState.intValue = end.hour
        endMinuteState.intValue = end.minute
        // The error is cleared before the target is set, so a message from an earlier failed save
        // does not carry over.
        errorState.value = null
        targetState.value = period
    }
}
