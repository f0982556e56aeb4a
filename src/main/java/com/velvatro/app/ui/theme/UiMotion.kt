/*
 * Provides Compose press animation and spring settings tiered by UI quality, plus composables that
 * read stored UI preferences. The classnote_ui DataStore backs those reads. currentUiQuality maps
 * the collected quality through UiPrefs.effective, and callers pass that tier into springPress or
 * springSpec. In preview mode, both readers return fixed defaults.
 */
package com.velvatro.app.ui.theme

import android.content.Context
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared at top level so the delegate yields one DataStore instance per process for this file
 * name.
 */
internal val Context.uiDataStore by preferencesDataStore(name = "classnote_ui")

/**
 * 按下弹性：压下时缩放到 [pressedScale]，释放弹回。
 */
fun Modifier.springPress(
    quality: UiQuality,
    pressedScale: Float = when (quality) {
        UiQuality.High -> 0.945f   // 超高画质 1.0→0.945，更明显的回弹
        UiQuality.Low -> 0.98f
        else -> 0.96f
    },
    interactionSource: MutableInteractionSource,
): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    // Example: at High quality, pressing moves the target from 1f to 0.945f, and releasing returns
    // it to 1f.
    val target = if (pressed) pressedScale else 1f
    // 超高画质用较低阻尼制造可见回弹，低画质无回弹
    val spec: SpringSpec<Float> = when (quality) {
        UiQuality.High -> spring(dampingRatio = 0.72f, stiffness = Spring.StiffnessMediumLow)
        UiQuality.Low -> spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)
        else -> spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessMedium)
    }
    val s by animateFloatAsState(target, spec, label = "springPress")
    // Scaling in the graphics layer changes only drawing, so layout size and neighbouring elements
    // stay put.
    this.graphicsLayer {
        scaleX = s
        scaleY = s
    }
}

/** 全局画质档：读取用户设置并经 UiPrefs.effective 换算；预览模式固定为 Mid。 */
@Composable
fun currentUiQuality(): UiQuality {
    if (LocalInspectionMode.current) return UiQuality.Mid
    val ctx = LocalContext.current
    // Keyed on the context so the flow is created once per context rather than on every
    // recomposition.
    val flow = remember(ctx) { UiPrefs.qualityFlow(ctx) }
    val quality by flow.collectAsState(initial = UiQuality.Auto)
    // Until the first stored value arrives, Auto goes through effective. The mapping reruns only
    // when the raw value changes.
    return remember(quality) { UiPrefs.effective(quality, ctx) }
}

/** 背景设置；预览模式用默认值。 */
@Composable
fun currentBackgroundSpec(): BackgroundSpec {
    if (LocalInspectionMode.current) return BackgroundSpec()
    val ctx = LocalContext.current
    val flow = remember(ctx) { UiPrefs.backgroundFlow(ctx) }
    return flow.collectAsState(initial = BackgroundSpec()).value
}

/**
 * 按画质分档的弹簧参数。
 */
fun springSpec(quality: UiQuality): SpringSpec<Float> = when (quality) {
    UiQuality.High -> spring(dampingRatio = 0.7f, stiffness = Spring.StiffnessMediumLow)
    UiQuality.Low -> spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
    else -> spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessMedium)
}
