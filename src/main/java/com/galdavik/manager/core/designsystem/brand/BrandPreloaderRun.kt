package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The launch sequence: every arc starts its own animation, the logo winds to 0°
 * and spins on to 56°, then the rotation, symbol, burst and haptic run together
 * while the sequence holds for 950 ms.
 */
internal suspend fun CoroutineScope.runBrandPreloader(
    arcs: List<Animatable<Float, AnimationVector1D>>,
    rot: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
    burst: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
) {
    // Each arc runs in its own child of the receiver scope, so all arcs move together and this
    // function never waits for them.
    arcs.forEachIndexed { i, arc ->
        launch {
            dotScaleIn(i, arc)
        }
    }
    // animateTo suspends, so the 56° spin starts only after the 800 ms wind to 0°, which makes
    // 1020 ms in total.
    rot.animateTo(0f, tween(800, easing = EaseInOut))
    rot.animateTo(56f, tween(220, easing = LinearEasing))

    launch { rotationSpin(rot) }
    launch { pulseAndFade(scale, alpha) }
    launch { burstFlash(burst) }
    launch { contextClickHaptic(haptic) }

    // The four launched jobs are not awaited, so they may still be running when this returns.
    delay(950)
}
