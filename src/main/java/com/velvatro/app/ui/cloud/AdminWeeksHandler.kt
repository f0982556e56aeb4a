/*
 * Callable that stores each weeks string it receives in the given Compose state, overwriting the
 * previous value.
 */
package com.velvatro.app.ui.cloud

import androidx.compose.runtime.MutableState

private class AdminWeeksHandler(private val weeksState: MutableState<String>) : (String) -> Unit {
    override fun invoke(weeks: String) {
        weeksState.value = weeks
    }
}
