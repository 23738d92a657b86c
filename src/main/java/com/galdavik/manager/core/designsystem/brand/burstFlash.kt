/*
 * Suspends while a burst progress value moves linearly to 1 over 1270 ms.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** 爆散进度：0→1 线性推进 */
suspend fun burstFlash(burst: Animatable<Float, AnimationVector1D>) {
    // Animation starts from the current value, so replaying the burst needs a reset to 0 first.
    burst.animateTo(1f, tween(1270, easing = LinearEasing))
}
