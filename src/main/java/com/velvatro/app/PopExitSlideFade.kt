/*
 * Builds an exit transition that slides content toward the right by one fifth of its width while
 * it fades out, using the IntOffset spring for motion and the Float spring for alpha.
 */
package com.velvatro.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.SpringSpec
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavBackStackEntry

internal class PopExitSlideFade(
    private val slideSpring: SpringSpec<IntOffset>,
    private val spring: SpringSpec<Float>,
) : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * The scope is never read, so the transition does not vary by entry; the plus runs both
     * effects at once.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition =
        slideOutHorizontally(slideSpring, targetOffsetX = ExitOffsetFifth) + fadeOut(spring)
}
