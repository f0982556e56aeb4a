/*
 * Plays a Lottie animation from app assets as a status indicator: a loading animation that loops
 * forever, or a success animation played once.
 */
package com.velvatro.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
fun MotionStatus(modifier: Modifier = Modifier, success: Boolean = false) {
    val asset = if (success) "motion/success.json" else "motion/loading.json"
    // Changing success swaps the asset spec and loads a new composition, which is null until
    // loading finishes.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset(asset))
    val progress = animateLottieCompositionAsState(
        composition = composition,
        iterations = if (success) 1 else LottieConstants.IterateForever
    )
    LottieAnimation(
        composition = composition,
        progress = { progress.value },
        modifier = modifier
    )
}
