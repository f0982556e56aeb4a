/*
 * Runs a drawing pad that turns drag gestures into pressure-tagged points, keeps them as strokes,
 * draws them on a canvas, and hands the finished strokes plus the canvas pixel size to onSave. The
 * in-progress points live in active until the drag ends, then move into strokes as one
 * HandwritingStroke. Brush, color and eraser state are read when a stroke is built. Saving calls
 * onSave and then onDone before clearing both lists, so callers receive the strokes before the
 * reset.
 */
package com.velvatro.app.ui.notes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
fun HandwritingPad(
    onSave: (List<HandwritingStroke>, IntSize) -> Unit,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
    fullPage: Boolean = false
) {
    // Finished strokes, always replaced with a new list rather than changed in place, so every
    // edit is a new state value; undo drops the last one.
    var strokes by remember { mutableStateOf(emptyList<HandwritingStroke>()) }
    // Points of the stroke being drawn right now, empty when no drag is in progress.
    var active by remember { mutableStateOf(emptyList<HandwritingPoint>()) }
    // Filled by onSizeChanged after layout; while its width is 0 the save button stays disabled.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Starts at width 4.2, matching the 钢笔 chip's width.
    var brush by remember { mutableStateOf(BrushPreset("钢笔", 4.2f)) }
    var color by remember { mutableStateOf(Color(0xFF183B65)) }
    var eraser by remember { mutableStateOf(false) }
    val presets = listOf(BrushPreset("细", 2.2f), BrushPreset("钢笔", 4.2f), BrushPreset("荧光", 12f), BrushPreset("粗", 7.5f))
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(if (fullPage) 0.dp else 6.dp)) {
        if (!fullPage) Text("手写板 · 支持触控笔压感", style = MaterialTheme.typography.labelMedium)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = if (fullPage) 14.dp else 0.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Choosing a preset also leaves eraser mode.
            presets.forEach { preset -> FilterChip(brush == preset && !eraser, { brush = preset; eraser = false }, label = { Text(preset.label) }) }
            Spacer(Modifier.width(2.dp))
            listOf(Color(0xFF183B65), Color(0xFF0F766E), Color(0xFFB91C1C), Color(0xFF7C3AED), Color(0xFF111827)).forEach { preset ->
                IconButton({ color = preset; eraser = false }, Modifier.size(28.dp)) {
                    Box(Modifier.size(18.dp).clip(CircleShape).background(preset))
                }
            }
            // Eraser mode only sets a flag on new strokes; drawVariableStroke paints those strokes
            // in white.
            IconButton({ eraser = !eraser }, Modifier.size(32.dp)) { Icon(Icons.Outlined.Backspace, "橡皮擦", tint = if (eraser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) }
            // Undo removes only finished strokes and is disabled when there are none.
            IconButton({ strokes = strokes.dropLast(1) }, Modifier.size(32.dp), enabled = strokes.isNotEmpty()) { Icon(Icons.Outlined.Undo, "撤销笔迹") }
            IconButton({ strokes = emptyList(); active = emptyList() }, Modifier.size(32.dp)) { Icon(Icons.Outlined.Delete, "清空手写板", tint = MaterialTheme.colorScheme.error) }
        }
        // In fullPage mode the canvas takes the leftover column height through weight; otherwise
        // it is a fixed 230dp tall.
        Canvas(Modifier.fillMaxWidth().then(if (fullPage) Modifier.weight(1f) else Modifier.height(230.dp)).clip(RoundedCornerShape(if (fullPage) 0.dp else 16.dp)).background(Color.White.copy(0.94f))
            .onSizeChanged { canvasSize = it }
            .pointerInput(brush, color, eraser) {
                // A drag starts with one point at pressure 0.5. A stroke is kept only if it has
                // two or more points, so a press that never moves adds nothing. Color, width and
                // eraser are read at drag end, and a cancelled drag is discarded.
                detectDragGestures(onDragStart = { active = listOf(HandwritingPoint(it, 0.5f)) }, onDragEnd = { if (active.size > 1) strokes = strokes + HandwritingStroke(active, color, brush.width, eraser); active = emptyList() }, onDragCancel = { active = emptyList() }) { change, _ ->
                    active = active + HandwritingPoint(change.position, change.pressure.coerceIn(.08f, 1f)); change.consume()
                }
            }) {
            // The live stroke is wrapped with the current settings and drawn after all finished
            // strokes, so it appears on top.
            val input = if (active.isNotEmpty()) HandwritingStroke(active, color, brush.width, eraser) else null
            (strokes + listOfNotNull(input)).forEach { drawVariableStroke(it) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = if (fullPage) 14.dp else 0.dp, vertical = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            Text("笔迹会按原图保存到加密附件", Modifier.weight(1f), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            // Clears both lists, like the delete icon, but is enabled only when finished strokes
            // exist.
            OutlinedButton({ strokes = emptyList(); active = emptyList() }, enabled = strokes.isNotEmpty()) { Text("重做") }
            Spacer(Modifier.width(8.dp))
            // Enabled only with at least one stroke and a measured canvas width. The pad is
            // cleared after the callbacks run.
            Button({ onSave(strokes, canvasSize); onDone?.invoke(); strokes = emptyList(); active = emptyList() }, enabled = strokes.isNotEmpty() && canvasSize.width > 0) { Icon(if (onDone == null) Icons.Outlined.Edit else Icons.Outlined.Done, null); Spacer(Modifier.width(5.dp)); Text(if (onDone == null) "保存到笔记附件" else "完成并保存") }
        }
    }
}

private fun DrawScope.drawVariableStroke(stroke: HandwritingStroke) {
    // A single point cannot form a path segment, so such strokes draw nothing.
    if (stroke.points.size < 2) return
    // The path joins consecutive points with straight segments, starting at the first point.
    val path = Path().apply { moveTo(stroke.points.first().position.x, stroke.points.first().position.y); stroke.points.drop(1).forEach { lineTo(it.position.x, it.position.y) } }
    // Line width scales with the stroke's average pen pressure.
    val width = (stroke.width * (.68f + stroke.points.map { it.pressure }.average().toFloat().coerceIn(.08f, 1f) * .62f)).coerceAtLeast(1f)
    // With the 4.2 pen and average pressure 0.5, width is 4.2 × (0.68 + 0.5 × 0.62) ≈ 4.16; full
    // pressure gives 5.46; results never go below 1. Eraser strokes cover earlier strokes in white
    // in list order rather than clearing pixels.
    drawPath(path, if (stroke.eraser) Color.White else stroke.color, 1f, Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
