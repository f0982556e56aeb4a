/*
 * Stores a fixed group index and clears any error. The index is not checked here against the group
 * list; a bad value only fails when ShiftGroupAction reads the list.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SelectGroupAction(
    private val index: Int,
    private val groupIndexState: MutableIntState,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        groupIndexState.intValue = index
        errorState.value = null
    }
}
