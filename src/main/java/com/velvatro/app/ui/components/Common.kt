/*
 * Composables for the course timetable UI: a tappable course card, a centered empty-state message,
 * a circular color-swatch picker and a small color dot. CourseBlock takes its colors from
 * ColorUtils, its period and time text from WeekUtils and its press animation from springPress.
 * The picker reports the chosen ARGB int through onSelect, and the caller passes it back as
 * `selected`. Everything is stateless, except the interaction source that CourseBlock remembers.
 */
package com.velvatro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvatro.app.data.model.CourseEntity
import com.velvatro.app.ui.theme.currentUiQuality
import com.velvatro.app.ui.theme.springPress
import com.velvatro.app.util.ColorUtils

/**
 * Card-style course block:
 *  - Rounded corners + soft translucent card surface
 *  - A vertical color stripe on the left anchors the course color
 *  - Period / location / teacher are secondary lines beneath the course name
 *  - Height grows with `durationPeriods`
 *  - Tapping the card invokes [onClick]
 */
@Composable
fun CourseBlock(
    course: CourseEntity,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showFull: Boolean = true,
) {
    val accent = ColorUtils.courseColor(course.colorArgb)
    val surface = ColorUtils.courseBackground(course.colorArgb, opacity = 0.28f)
    val onAccent = ColorUtils.readableTextColor(course.colorArgb)
    // The card grows by 34dp for each period on top of a 36dp base. For example, 2 periods give
    // 2*34+36 = 104dp, and 0 periods give the 36dp base alone.
    val rowHeight = (course.durationPeriods * 34 + 36).dp
    val uiQuality = currentUiQuality()
    // The remembered source stays the same object across recompositions. Because springPress and
    // clickable share it, the spring effect and the ripple react to the same press events.
    val pressSource = remember { MutableInteractionSource() }

    // The modifier order matters. Clip comes before background, border and clickable, so the
    // surface and the ripple stay inside the rounded shape. Padding comes last, so the whole card,
    // padding included, is the tap target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(rowHeight)
            .clip(RoundedCornerShape(14.dp))
            .background(surface)
            .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
            // Spring press feedback driven by the same interaction source as the click
            .springPress(uiQuality, interactionSource = pressSource)
            .clickable(
                interactionSource = pressSource,
                indication = rememberRipple(),
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The text column gets weight(1f), so it takes the width left over. The trailing time hint
        // keeps its natural width and stays at the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Accent stripe on the left anchors the course color.
            Box(
                Modifier
                    .width(4.dp)
                    .height((10 + course.durationPeriods * 8).dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(accent)
            )
            // The stripe is 10dp plus 8dp per period, so 2 periods give 26dp. It is shorter than
            // the card itself and is vertically centered against the text column.
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    course.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // When showFull is false, only the course name is shown, within its two-line
                // limit.
                if (showFull) {
                    // Fields are joined with " · ", and blank location or teacher values are
                    // skipped so no empty separator is left. The count comes from durationPeriods
                    // as stored, not from startPeriod and endPeriod. For example, duration 2,
                    // location "A101" and a blank teacher give the period label, then the count,
                    // then " · A101".
                    val line = buildString {
                        append(com.velvatro.app.util.WeekUtils.periodLabel(course.startPeriod, course.endPeriod))
                        append(" · ${course.durationPeriods}课时")
                        if (course.location.isNotBlank()) append(" · ${course.location}")
                        if (course.teacher.isNotBlank()) append(" · ${course.teacher}")
                    }
                    Text(
                        line,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The week specification is shown as stored, in the accent color. It is capped
                    // at one line with no ellipsis set.
                    if (course.weeksSpec.isNotBlank()) {
                        Text(
                            course.weeksSpec,
                            color = accent,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
            // time hint on the right
            Text(
                com.velvatro.app.util.WeekUtils.timeHint(course.startPeriod),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Centers the message in the full available width, with 32dp padding on every side.
 */
@Composable
fun EmptyHint(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Color palette picker. The swatches are pulled from [ColorUtils.palette];
 * the currently selected one gets a solid primary-colored border so it's
 * always obvious which one is active.
 */
@Composable
fun ColorPalettePicker(selected: Int, onSelect: (Int) -> Unit) {
    // Stacks a title above one Row of swatches, 8dp apart. The Row does not wrap or scroll, so
    // every palette color must fit in the width it is given.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("课程颜色", style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is an exact ARGB int match. If `selected` is not in the palette, no swatch
            // gets the thick border, and all of them show the thin 1dp outline.
            ColorUtils.palette().forEach { argb ->
                val isSelected = argb == selected
                // The border comes after clip and background, so the ring is drawn over the edge
                // of the swatch. clickable comes last, so the whole 28dp circle is the tap target.
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color(argb))
                        .then(
                            if (isSelected) Modifier.border(
                                width = 3.dp,
                                color = MaterialTheme.colorScheme.primary,
                                shape = CircleShape,
                            ) else Modifier.border(1.dp, Color(0xFFE2E8F0), CircleShape)
                        )
                        .clickable { onSelect(argb) }
                )
            }
        }
    }
}

/**
 * `color` is a packed ARGB int, and `size` is a diameter in dp that defaults to 14.
 */
@Composable
fun CourseColorDot(color: Int, size: Int = 14) {
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Color(color))
    )
}
