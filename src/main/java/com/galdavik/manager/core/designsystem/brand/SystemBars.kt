package com.galdavik.manager.core.designsystem.brand

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Force the system-bar icon appearance for the current screen.
 * Does nothing when there is no current activity.
 * @param lightStatusIcons true → light (white) status icons, for a dark surface behind them;
 *   false → dark icons, for light backgrounds.
 * @param lightNavigationIcons the same for the navigation bar icons; defaults to [lightStatusIcons].
 */
@Composable
public fun SystemBarsAppearance(lightStatusIcons: Boolean, lightNavigationIcons: Boolean = lightStatusIcons) {
    val activity = LocalActivity.current ?: return
    // SideEffect runs after every successful recomposition, so these values are set again each
    // time and override later changes made elsewhere.
    SideEffect {
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // The flags are inverted because "light appearance" means dark icons.
        controller.isAppearanceLightStatusBars = !lightStatusIcons
        controller.isAppearanceLightNavigationBars = !lightNavigationIcons
    }
}
