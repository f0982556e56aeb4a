/*
 * Slider change callback that updates dim while the user is dragging.
 */
package com.velvatro.app.ui.settings

import androidx.compose.runtime.MutableFloatState

class DimDragChange(
    private val dragging: androidx.compose.runtime.MutableState<Boolean>,
    private val dim: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        // Sets dragging to true before each new dim value is stored.
        setDragging(dragging, true)
        setDim(dim, it)
    }
}
