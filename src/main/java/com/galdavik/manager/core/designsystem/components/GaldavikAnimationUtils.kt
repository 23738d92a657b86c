package com.galdavik.manager.core.designsystem.components

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import kotlinx.coroutines.delay

/**
 * Returns a remembered value that follows [value] while [hold] is true and keeps the
 * last value it received while [hold] is false.
 */
@Composable
fun <T> rememberHeld(value: T, hold: Boolean): T {
    // Init-once holder; updated in place rather than through snapshot state.
    val holder = remember { Holder(value) }
    // While hold is false new values are ignored: if hold drops after "A" and then "B" arrives,
    // "A" is still returned.
    if (hold) holder.value = value
    return holder.value
}

/** Tracks [value] while non-null and keeps returning the last non-null value once it is cleared. */
@Composable
fun <T> rememberLastNonNull(value: T): T {
    val holder = remember { Holder(value) }
    // Null never overwrites the holder. If the first value is null, null is returned until a
    // non-null value arrives.
    if (value != null) holder.value = value
    return value ?: holder.value
}

/** Plain mutable box kept across recompositions by remember; writes do not trigger recomposition. */
private class Holder<T>(var value: T)

/**
 * Slide-up + fade entrance for list rows.
 * Each row waits [index] steps of [stepMillis] before animating in, capped at 8 steps so
 * deeper rows share the same delay. Starts fully shown when motion is disabled.
 */
@Composable
fun Modifier.staggeredEntrance(
    index: Int,
    distance: Dp = 14.dp,
    stepMillis: Long = 55
): Modifier {
    // The start value is fixed at first composition, so turning motion on or off later does not
    // reset rows already shown.
    val progress = remember { Animatable(if (GaldavikMotion.enabled()) 0f else 1f) }
    // Keyed on Unit, so this runs once per entry into composition and a later index change does
    // not delay the row again.
    LaunchedEffect(Unit) {
        // Skips both the delay and the animation when motion was disabled at start.
        if (progress.value < 1f) {
            // Index 3 waits 3 × 55 = 165 ms. Index 12 waits the same as index 8, 8 × 55 = 440 ms.
            delay(index.coerceAtMost(8) * stepMillis)
            progress.animateTo(1f, GaldavikMotion.smooth())
        }
    }
    // Progress is read inside the layer block, so each animation frame updates the layer.
    return graphicsLayer {
        alpha = progress.value
        // At progress 0.5 with the default 14.dp, the row sits 7.dp below its final place.
        translationY = (1f - progress.value) * distance.toPx()
    }
}
