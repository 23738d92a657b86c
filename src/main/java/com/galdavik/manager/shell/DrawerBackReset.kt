/*
 * Undoes the back gesture visuals after a cancelled back gesture. It returns back progress to
 * zero, then reopens the drawer fully if navigation still marks it open.
 */
package com.galdavik.manager.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.shell.navigation.ShellNavigationState

internal class DrawerBackReset(
    private val backProgress: Animatable<Float, AnimationVector1D>,
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val navigation: MutableState<ShellNavigationState>,
) {

    suspend fun run() {
        // animateTo suspends, so the drawer check and its reopening run only after back progress
        // has settled.
        backProgress.animateTo(0f, GaldavikMotion.smooth(0.001f))
        if (navigation.value.drawerOpen) {
            drawerProgress.animateTo(1f, GaldavikMotion.smooth(0.001f))
        }
    }
}
