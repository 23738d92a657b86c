/*
 * Suspends while an alpha value animates to 1 over 220 ms with the default tween easing.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 透明度渐入 */
suspend fun fadeInAlpha(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, tween(220))
}
