/*
 * Moves every period in the selected group by a signed number of minutes through
 * PeriodClock.shift. The batch flag closes only on success, and any failure message goes to the
 * error state.
 */
package com.velvatro.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.velvatro.app.util.PeriodClock

internal class ShiftGroupAction(
    private val context: Context,
    private val groups: List<Pair<String, IntRange>>,
    private val groupIndexState: MutableIntState,
    private val delayMinutesState: MutableIntState,
    private val laterState: MutableState<Boolean>,
    private val batchState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val result = runCatching {
            // An out-of-range group index throws IndexOutOfBoundsException inside runCatching and
            // shows up as an error. The sign comes from the direction flag: 5 minutes with later
            // false becomes -5L.
            PeriodClock.shift(
                context,
                groups[groupIndexState.intValue].second,
                delayMinutesState.intValue * if (laterState.value) 1L else -1L,
            )
        }
        // On failure the batch flag stays true, so the user can change the settings and try again.
        if (result.isSuccess) batchState.value = false
        result.exceptionOrNull()?.let { errorState.value = it.message ?: "时间无效" }
    }
}
