/*
 * After a 320 ms pause, fades alpha in while scaling to 1, returning once the 500 ms scale
 * finishes.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 延迟后弹性放大，同时渐现 */
suspend fun CoroutineScope.pulseAndFade(
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
) {
    delay(320)
    // Launched in the receiver scope so the 220 ms fade runs alongside the scale instead of before
    // it.
    launch { fadeInAlpha(alpha) }
    scale.animateTo(1f, tween(500, easing = easeSpring))
}
