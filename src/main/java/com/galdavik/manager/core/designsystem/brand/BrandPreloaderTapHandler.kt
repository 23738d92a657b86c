/*
 * Turns a tap on the preloader into a skip. Jetpack Compose runs the handler as a pointer-input
 * block, and on each tap it hands its captured state, animations and callbacks, unchanged, to
 * brandPreloaderSkip. The constructor only stores these references. The flying flag and the act12
 * job slot are MutableState objects passed in from outside, so the skip reads and writes the same
 * objects that its creator holds.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class BrandPreloaderTapHandler(
    private val scope: CoroutineScope,
    private val flying: MutableState<Boolean>,
    private val act12: MutableState<Job?>,
    private val arcs: List<Animatable<Float, AnimationVector1D>>,
    private val rot: Animatable<Float, AnimationVector1D>,
    private val scale: Animatable<Float, AnimationVector1D>,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val burst: Animatable<Float, AnimationVector1D>,
    private val heroRect: () -> Rect?,
    private val fly: Animatable<Float, AnimationVector1D>,
    private val onDone: () -> Unit,
    private val onSheet: () -> Unit,
    private val onReveal: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps waiting for gestures until this block is cancelled, so every tap
        // calls the skip again.
        detectTapGestures(
            onTap = {
                brandPreloaderSkip(scope, flying, act12, arcs, rot, scale, alpha, burst, heroRect, fly, onDone, onSheet, onReveal)
            },
        )
    }
}
