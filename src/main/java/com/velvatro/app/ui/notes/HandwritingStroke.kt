/*
 * The handwriting pad's data: a point with its pen pressure, a finished stroke (points, colour,
 * width, eraser flag) and a named brush width.
 */
package com.velvatro.app.ui.notes

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class HandwritingPoint(val position: Offset, val pressure: Float)

data class HandwritingStroke(val points: List<HandwritingPoint>, val color: Color, val width: Float, val eraser: Boolean)

data class BrushPreset(val label: String, val width: Float)
