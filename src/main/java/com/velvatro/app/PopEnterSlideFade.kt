/*
 * Builds an enter transition that slides content in from one eighth of its width to the left while
 * it fades in, using the IntOffset spring for position and the Float spring for alpha.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.core.SpringSpec
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavBackStackEntry

internal class PopEnterSlideFade(
    private val slideSpring: SpringSpec<IntOffset>,
    private val spring: SpringSpec<Float>,
) : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * The scope is unused, so every entry gets this same transition; the plus runs slide and fade
     * at once.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        slideInHorizontally(slideSpring, initialOffsetX = EnterOffsetEighth) + fadeIn(spring)
}
