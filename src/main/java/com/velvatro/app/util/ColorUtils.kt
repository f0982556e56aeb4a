/*
 * Colours for a course card from its stored ARGB value: the accent, a translucent background, a
 * text colour readable on the accent, and the palette offered by the colour picker.
 */
package com.velvatro.app.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.velvatro.app.data.parser.ScheduleParser

object ColorUtils {
    fun courseColor(argb: Int): Color = Color(argb)

    fun courseBackground(argb: Int, opacity: Float): Color = Color(argb).copy(alpha = opacity)

    fun readableTextColor(argb: Int): Color = if (Color(argb).luminance() > 0.5f) Color(0xFF1F2937) else Color.White

    fun palette(): List<Int> = ScheduleParser.defaultPalette
}
