/*
 * Spins a rotation value to 720 over 900 ms, two full turns when read as degrees.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 旋转两圈 */
suspend fun rotationSpin(rotation: Animatable<Float, AnimationVector1D>) {
    // The target is absolute: starting at 720 gives no spin, so reset to 0 before repeating.
    rotation.animateTo(720f, tween(900, easing = easeSpring))
}
