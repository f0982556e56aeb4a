/*
 * Turns pinch and pan gestures on a function plot into new values for the shared view-window
 * states. Each call finds the plot point under the centroid, scales both axes by the zoom, and
 * places the new window so that point stays under the fingers.
 */
package com.velvatro.app.ui.math

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Zooms around the gesture centroid, then shifts the view by the pan offset.
private class InteractiveFunctionPlotDragHandler(
    private val scope: PointerInputScope,
    private val left: Double,
    private val span: Double,
    private val centerY: MutableState<Double>,
    private val yHalf: MutableState<Double>,
    private val xSpan: MutableState<Double>,
    private val centerX: MutableState<Double>
) : ((Offset, Offset, Float, Float) -> Unit) {
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float
    ) {
        val w = scope.size.width.toFloat().coerceAtLeast(1f)
        val h = scope.size.height.toFloat().coerceAtLeast(1f)
        val oldLeft = left
        val oldRight = left + span
        val oldBottom = centerY.value - yHalf.value
        val oldTop = centerY.value + yHalf.value
        val focusX = oldLeft + centroid.x / w * (oldRight - oldLeft)
        // Screen y grows downward, so 1 - y/h maps the top pixel row to oldTop and the bottom row
        // to oldBottom.
        val focusY = oldBottom + (1f - centroid.y / h) * (oldTop - oldBottom)
        // Each event zooms at most 4x in or out, and the 0.01 to 1e6 bounds keep both spans finite
        // and nonzero.
        val safeZoom = zoom.coerceIn(0.25f, 4f).toDouble()
        val newSpanX = (span / safeZoom).coerceIn(0.01, 1_000_000.0)
        val newSpanY = (yHalf.value / safeZoom).coerceIn(0.01, 1_000_000.0)
        xSpan.value = newSpanX
        yHalf.value = newSpanY
        // Example: left 0, span 10, centroid at mid-width, zoom 2 and no pan give focusX 5,
        // newSpanX 5 and newLeft 2.5.
        val newLeft = focusX - centroid.x / w * newSpanX - pan.x / w * newSpanX
        val newCenterY = focusY - (0.5 - centroid.y / h) * newSpanY * 2.0 + pan.y / h * newSpanY * 2.0
        centerX.value = newLeft + newSpanX / 2.0
        centerY.value = newCenterY
    }
}
