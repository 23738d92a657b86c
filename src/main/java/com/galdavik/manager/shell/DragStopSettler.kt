package com.galdavik.manager.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.shell.navigation.ShellNavigationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class DragStopSettler(
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val navigation: MutableState<ShellNavigationState>,
) {
    fun onDragStopped(velocity: Float) {
        val absVelocity = abs(velocity)
        // A fast fling decides by its direction, a slow release by how far the drawer is open.
        val shouldOpen = when {
            // Above 700, positive velocity opens and any other direction closes; a slower release
            // at progress 0.6 opens.
            absVelocity > 700f -> velocity > 0f
            else -> drawerProgress.value > 0.5f
        }

        // Navigation state and the final animation are both left to settle, on the given scope.
        settle(scope, navigation, drawerProgress, shouldOpen)
    }
}

/**
 * If the target differs from navigation, only navigation changes and the shell's drawerOpen effect
 * animates. If it matches, that effect would not restart, so the drawer is animated back here.
 */
internal fun settle(
    scope: CoroutineScope,
    navigation: MutableState<ShellNavigationState>,
    drawerProgress: Animatable<Float, AnimationVector1D>,
    open: Boolean,
) {
    if (open != navigation.value.drawerOpen) {
        navigation.value = if (open) navigation.value.openDrawer() else navigation.value.closeDrawer()
    } else {
        scope.launch { drawerProgress.animateTo(if (open) 1f else 0f, GaldavikMotion.smooth(0.001f)) }
    }
}
