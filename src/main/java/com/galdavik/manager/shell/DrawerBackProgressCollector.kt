/*
 * Maps predictive back gesture progress onto the shell. An open drawer is pulled toward closed;
 * otherwise a separate back progress value follows the gesture.
 */
package com.galdavik.manager.shell

import androidx.activity.BackEventCompat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.galdavik.manager.shell.navigation.ShellNavigationState
import kotlinx.coroutines.flow.FlowCollector

internal class DrawerBackProgressCollector(
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val backProgress: Animatable<Float, AnimationVector1D>,
    private val navigation: MutableState<ShellNavigationState>,
) : FlowCollector<BackEventCompat> {

    override suspend fun emit(value: BackEventCompat) {
        if (navigation.value.drawerOpen) {
            // Gesture progress 0..1 maps the drawer to 1..0.4, so halfway gives 0.7, and the
            // drawer never fully closes during the gesture.
            drawerProgress.snapTo(1f - value.progress * 0.60f)
        } else {
            backProgress.snapTo(value.progress)
        }
    }
}
