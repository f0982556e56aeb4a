/*
 * Checkbox callback for one row that adds or removes that row's course index in the selected set.
 */
package com.velvatro.app.ui.importer

import androidx.compose.runtime.MutableState

internal class CourseSelectionChange(
    private val index: Int,
    private val selected: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    override fun invoke(
        value: Boolean
    ) {
        // Because it is a set, a repeat does no harm: adding index 2 twice keeps one entry.
        selected
            .value = (
                if (value) readSelected(selected) + index
                else readSelected(selected) - index
            )
    }
}
