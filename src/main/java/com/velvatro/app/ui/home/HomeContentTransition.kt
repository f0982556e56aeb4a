package com.velvatro.app.ui.home

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * 周之间 前进/后退 的过渡。
 * 向前（下一周）内容从右滑入、向后（上一周）从左滑入；新旧内容交叠淡入淡出。
 */
internal val HomeContentTransition: AnimatedContentTransitionScope<Int>.() -> ContentTransform = {
    val dir = if (targetState > initialState) 1 else -1
    (fadeIn(tween(220)) +
            slideInHorizontally(spring(dampingRatio = 0.82f, stiffness = 380f)) { dir * it / 12 }) togetherWith
            (fadeOut(tween(140)) +
                    slideOutHorizontally(tween(180)) { -dir * it / 16 })
}
