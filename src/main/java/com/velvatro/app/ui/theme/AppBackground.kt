/*
 * Draws the app's layered screen background and supplies two wrappers for cards and pressable
 * rows. AppBackground picks a gradient from the background spec, the quality level and the dark
 * flag. It may add soft radial blobs or a cropped image, then draws the caller's content on top.
 * GlassSurface and SpringClickable wrap content in a rounded bordered surface or a full-width
 * clickable box.
 */
package com.velvatro.app.ui.theme

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Box paints its children in declaration order, so the layers stack as gradient, optional blobs,
 * optional image and then content; moving content() earlier would hide it under the background.
 */
@Composable
fun AppBackground(
    spec: BackgroundSpec,
    quality: UiQuality,
    darkTheme: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // 低画质用纯色；黑夜模式下忽略预设渐变，改用固定深色渐变
    val neutral = if (darkTheme) Color(0xFF111318) else Color(0xFFF8F9FF)
    // Looks up the preset whose first element equals spec.presetId; an unknown or missing id falls
    // back to a flat two-stop gradient of the neutral color.
    val stops = UiPrefs.bgPresets.firstOrNull { it.first == spec.presetId }?.second ?: listOf(neutral, neutral)
    // Low quality takes priority over dark mode, so Low with darkTheme true still gives the flat
    // neutral dark pair; dark mode otherwise replaces any preset with its fixed three-stop
    // gradient.
    val finalStops = if (quality == UiQuality.Low) listOf(neutral, neutral) else if (darkTheme) listOf(Color(0xFF111827), Color(0xFF1E3045), Color(0xFF192C2C)) else stops
    val backgroundBrush = Brush.linearGradient(finalStops)
    Box(
        modifier = modifier
            .fillMaxSize()
        ,
        contentAlignment = Alignment.TopStart
    ) {
        // 背景层
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundBrush)
        )
        // 预设背景：用半透明放射渐变做装饰（非低画质，且为 mist/glass/aurora 预设或启用液态玻璃时）
        if (quality != UiQuality.Low && spec.mode == "preset" && (
                spec.presetId in listOf("mist", "glass", "aurora") || LocalLiquidGlass.current
            )
        ) {
            // The canvas fills the parent Box, so size here is the full background area.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val primaryBlob = Color(0xFF60A5FA)
                val secondBlob = Color(0xFFA78BFA)
                val thirdBlob = Color(0xFF34D399)
                // Dark mode uses 0.14 for every preset; "paper" only reaches this branch when
                // LocalLiquidGlass is on, since it is not in the preset list above.
                val alphaScale = if (darkTheme) 0.14f else when (spec.presetId) { "paper" -> 0.18f; else -> 0.48f }
                // Centers are fractions of the canvas and radii scale with width; on a 1000×2000
                // canvas the first blob sits at (50, 320) with radius 900.
                val blobs: List<Triple<Offset, Color, Float>> = listOf(
                    Triple(Offset(size.width * 0.05f, size.height * 0.16f), primaryBlob, size.width * 0.9f),
                    Triple(Offset(size.width * 0.98f, size.height * 0.37f), secondBlob, size.width * 0.8f),
                    Triple(Offset(size.width * 0.42f, size.height * 0.96f), thirdBlob, size.width * 0.90f)
                )
                for ((centerPt, color, radius) in blobs) {
                    // Each rect covers the whole canvas but fades to transparent at its radius, so
                    // the three translucent blobs overlap and blend.
                    drawRect(
                        Brush.radialGradient(
                            colors = listOf(color.copy(alpha = alphaScale), Color.Transparent),
                            center = centerPt,
                            radius = radius
                        )
                    )
                }
            }
        }
        // 图片背景：高档才做模糊
            if ((spec.mode == "photo" || spec.mode == "image") && !spec.imageUri.isNullOrBlank()) {
                // Blur is added only at High quality on API 31 (S) or later; otherwise the
                // modifier just fills the size.
                val mod = Modifier
                    .fillMaxSize()
                    .then(if (quality == UiQuality.High && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Modifier.blur(8.dp) else Modifier)
                // The image sits above the gradient and blobs. dim is clamped to 0.20–1.0, so 0.1
                // becomes 0.2 and 1.5 becomes 1.0, and lower values let the layers beneath show
                // through.
                AsyncImage(
                    model = spec.imageUri,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = mod,
                    alpha = spec.dim.coerceIn(0.20f, 1.0f)
                )
            }
            // 内容层
            content()
        }
}

/**
 * Fills the width with a surface-colored panel that has 18dp rounded corners, a 35%-alpha outline
 * border and zero shadow elevation.
 */
@Composable
fun GlassSurface(
    quality: UiQuality,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    val surface = MaterialTheme.colorScheme.surface
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = surface,
        shadowElevation = 0.dp,
        border = border
    ) { content() }
}

@Composable
fun SpringClickable(
    quality: UiQuality,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // The same remembered source feeds both springPress and clickable, so both react to one set of
    // press interactions; remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .springPress(quality, interactionSource = interaction)
            .clickable(
                interactionSource = interaction,
                indication = rememberRipple(),
                enabled = enabled,
                onClick = onClick
            )
    ) { content() }
}
