/*
 * Staggers dot entrances: each dot waits in proportion to its index, then scales to 1 over 520 ms.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** 圆点缩放入场：依次延迟弹出 */
suspend fun dotScaleIn(index: Int, scale: Animatable<Float, AnimationVector1D>) {
    // Index 3 waits 180 ms, while index 0 starts at once.
    delay(index * 60L)
    scale.animateTo(1f, tween(520, easing = easeEnter))
}
