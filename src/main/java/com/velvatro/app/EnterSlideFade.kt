/*
 * Builds an enter transition that slides content in from one fifth of its width to the right while
 * it fades in, with each part driven by its own spring spec.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.core.SpringSpec
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavBackStackEntry

internal class EnterSlideFade(
    private val slideSpring: SpringSpec<IntOffset>,
    private val spring: SpringSpec<Float>,
) : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * The scope is ignored, so every entry gets the same transition; the plus runs slide and fade
     * together.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        slideInHorizontally(slideSpring, initialOffsetX = EnterOffsetFifth) + fadeIn(spring)
}
