/*
 * Ends the current run. It stops the run, saves it to history if any time has passed, clears the
 * counters and restores the starting route. New records go to the front, so the history stays
 * newest first.
 */
package com.velvatro.app.ui.run

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResetRunAction(
    private val running: MutableState<Boolean>,
    private val seconds: MutableIntState,
    private val distance: MutableDoubleState,
    private val records: MutableState<List<RunRecord>>,
    private val route: MutableState<List<Offset>>,
) : () -> Unit {
    override fun invoke() {
        running.value = false
        // Only a run that lasted at least one second is saved, newest first.
        if (seconds.intValue > 0) {
            // The record captures the distance and seconds before they are zeroed below. When
            // seconds is 0, nothing is saved.
            records.value =
                listOf(
                    RunRecord(
                        System.currentTimeMillis() - seconds.intValue * 1000L,
                        distance.doubleValue,
                        seconds.intValue
                    )
                ) + records.value
        }
        seconds.intValue = 0
        distance.doubleValue = 0.0
        // The route is restored to a fixed five-point shape in canvas fractions rather than
        // emptied.
        route.value = listOf(
            Offset(0.12f, 0.68f),
            Offset(0.30f, 0.40f),
            Offset(0.52f, 0.56f),
            Offset(0.72f, 0.25f),
            Offset(0.90f, 0.42f),
        )
    }
}
