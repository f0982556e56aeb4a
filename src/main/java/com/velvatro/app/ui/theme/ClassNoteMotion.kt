/*
 * Three Float spring specs with different damping and stiffness, picked by springFor in Theme.kt
 * according to UI quality.
 */
package com.velvatro.app.ui.theme

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

object ClassNoteMotion {
    val springNormal: SpringSpec<Float> = spring(dampingRatio = 0.85f, stiffness = 1500f)
    val springHigh: SpringSpec<Float> = spring(dampingRatio = 0.72f, stiffness = 400f)
    /**
     * Leaves dampingRatio at spring's default.
     */
    val springLow: SpringSpec<Float> = spring(stiffness = 400f)
}
