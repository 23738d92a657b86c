/*
 * Gathers the theme's tokens behind one object, so callers read them without naming each
 * composition local.
 */
package com.galdavik.manager.core.designsystem.theme

import androidx.compose.runtime.Composable

object GaldavikDesignSystem {
    /**
     * Reads the nearest provided value, so this getter works only during composition.
     */
    val colors: GaldavikColors @Composable get() = LocalColors.current
    val typography: GaldavikTypography @Composable get() = LocalTypography.current
    val spacing: GaldavikSpacing @Composable get() = LocalSpacing.current
    val shapes: GaldavikShapes @Composable get() = LocalShapes.current
    /** 動畫規格（非 Composable；依系統動畫開關回應）。 */
    val motion: GaldavikMotion get() = GaldavikMotion
}
