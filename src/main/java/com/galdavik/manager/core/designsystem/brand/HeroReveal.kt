/*
 * Keeps the reveal progress for the hero's text parts: each Animatable starts at 0 when
 * preloading, ready to animate in, or at 1 when already shown, and both hidden flags start equal
 * to preloading.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class HeroReveal(preloading: Boolean) {
    val word = Animatable(if (preloading) 0f else 1f)
    val dash = Animatable(if (preloading) 0f else 1f)
    val tag1 = Animatable(if (preloading) 0f else 1f)
    val tag2 = Animatable(if (preloading) 0f else 1f)
    var hidden by mutableStateOf(preloading)

    /** Whether the still logo symbol is hidden; starts hidden while preloading. */
    var symbolHidden by mutableStateOf(preloading)
}
