/*
 * Defines the app palette, light and dark Material color schemes and the root theme composable.
 * ClassNoteTheme reads the appearance mode from PlannerAppearance's StateFlow and resolves it
 * against the system dark setting. It then wraps content in MaterialTheme with fixed corner
 * shapes. springFor separately maps a UiQuality to one of ClassNoteMotion's springs.
 */
package com.velvatro.app.ui.theme

import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

val Sky = Color(0xFF38BDF8)
val Violet = Color(0xFFA78BFA)
val Emerald = Color(0xFF34D399)
val Amber = Color(0xFFFBBF24)
val Ink = Color(0xFF1B1C20)
val Muted = Color(0xFF6B6F78)
val SurfaceLight = Color(0xFFF7F7F6)
val CardLight = Color(0xFFFFFFFF)
val BorderLight = Color(0x14111827)
/**
 * Is true outside any provider; ClassNoteTheme provides the stored switch (UiPrefs.glassFlow) to its content.
 */
val LocalLiquidGlass = staticCompositionLocalOf { true }

private val LightColors = lightColorScheme(
    primary = Color(0xFF4F5BD5), onPrimary = Color.White,
    primaryContainer = Color(0xFFEEF0FC), onPrimaryContainer = Color(0xFF303A93),
    secondary = Color(0xFF4F5BD5), onSecondary = Color.White,
    secondaryContainer = Color(0xFFEDE9FE), onSecondaryContainer = Color(0xFF4C1D95),
    tertiary = Color(0xFF059669), onTertiary = Color.White,
    background = SurfaceLight, onBackground = Ink,
    surface = CardLight, onSurface = Ink,
    surfaceVariant = Color(0xFFF2F2F1), onSurfaceVariant = Muted,
    error = Color(0xFFE11D48), outline = Color(0x66707889)
)

/**
 * Unlike LightColors, roles such as tertiary, secondaryContainer and error are not set here, so
 * the library's dark defaults apply.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7C8FF0), onPrimary = Color(0xFF082F49),
    primaryContainer = Color(0xFF303A93), onPrimaryContainer = Color(0xFFEEF0FC),
    secondary = Color(0xFFA78BFA), onSecondary = Color(0xFF1E1B4B),
    background = Color(0xFF111214), onBackground = Color(0xFFF8FAFC),
    surface = Color(0xFF1C1D21), onSurface = Color(0xFFF8FAFC),
    surfaceVariant = Color(0xFF27282D), onSurfaceVariant = Color(0xFFCBD5E1),
    outline = Color(0xFF2F3036)
)

/**
 * Any quality other than Low or High falls back to springNormal.
 */
fun springFor(quality: UiQuality): SpringSpec<Float> = when (quality) {
    UiQuality.Low -> ClassNoteMotion.springLow
    UiQuality.High -> ClassNoteMotion.springHigh
    else -> ClassNoteMotion.springNormal
}

@Composable
fun ClassNoteTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Any return value is not used here.
    currentUiQuality()
    val context = LocalContext.current
    // Keyed on context so the lookup is not repeated on every recomposition; PlannerAppearance
    // also caches the flow itself.
    val modeFlow = remember(context) { PlannerAppearance.flow(context) }
    val mode by modeFlow.collectAsState()
    // Any mode other than system or dark, such as light, gives light colors. For example, mode
    // system on a device in dark mode makes darkTheme true, so DarkColors is used.
    val effectiveDark = when (mode) {
        "system" -> darkTheme
        "dark" -> true
        else -> false
    }
    val scheme = if (effectiveDark) DarkColors else LightColors
    val glass by remember(context) { UiPrefs.glassFlow(context) }.collectAsState(initial = true)
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(20.dp),
            large = RoundedCornerShape(28.dp)
        )
    ) {
        // Everything inside gets onBackground as its default content color and liquid glass as the
        // stored switch sets it.
        CompositionLocalProvider(
            LocalLiquidGlass provides glass,
            LocalContentColor provides scheme.onBackground,
            content = content
        )
    }
}
