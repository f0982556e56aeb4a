/*
 * Follows pointer moves over the plot and writes the plot coordinate under a single moving pointer
 * into the shared cursor state. The loop suspends in awaitPointerEvent and ends only when its
 * coroutine is cancelled.
 */
package com.velvatro.app.ui.math

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Maps single-pointer moves to plot coordinates and stores them as the cursor.
private suspend fun AwaitPointerEventScope.trackInteractiveCursor(
    left: Double,
    span: Double,
    centerY: MutableState<Double>,
    yHalf: MutableState<Double>,
    cursor: MutableState<Pair<Double, Double>?>
) {
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        // Multi-touch events are skipped so a pinch does not move the cursor, and events without
        // movement leave it unchanged.
        if (change != null && event.changes.size == 1 && change.position != change.previousPosition) {
            val w = this.size.width.toFloat().coerceAtLeast(1f)
            val h = this.size.height.toFloat().coerceAtLeast(1f)
            val left0 = left
            val right0 = left + span
            val bottom0 = centerY.value - yHalf.value
            val top0 = centerY.value + yHalf.value
            val x = left0 + change.position.x / w * (right0 - left0)
            // y is flipped because screen y grows downward: position.y 0 maps to top0, and
            // position.y h maps to bottom0.
            val y = bottom0 + (1f - change.position.y / h) * (top0 - bottom0)
            cursor.value = x to y
        }
    }
}
