/*
 * Moves the drawer progress instantly by a drag distance, expressed as a share of the drawer
 * width.
 */
package com.galdavik.manager.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import kotlin.ranges.coerceIn

internal class DragProgressSnap(
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val delta: Float,
    private val widthPx: State<Float>,
) {

    suspend fun run() {
        // Example: with a width of 300px, a value of 0.5 and a delta of 60px, the result is 0.7;
        // values outside 0..1 are clamped.
        drawerProgress.snapTo(
            (drawerProgress.value + delta / widthPx.value)
                .coerceIn(0f, 1f),
        )
    }
}
