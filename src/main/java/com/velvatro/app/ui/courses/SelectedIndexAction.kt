/*
 * Records the index passed in as the current selection, replacing any previous one.
 */
package com.velvatro.app.ui.courses

import androidx.compose.runtime.MutableState

internal class SelectedIndexAction(
    private val selectedState: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        selectedState.value = index
    }
}
