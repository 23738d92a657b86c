/*
 * Supplies the design system's colors, typography, spacing and shapes to a Compose subtree through
 * static composition locals. GaldavikTheme binds default instances of each before running content,
 * so composables inside it read them from the nearest provider.
 */
package com.galdavik.manager.core.designsystem.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults mean reads outside GaldavikTheme still get the stock values rather than failing.
 */
internal val LocalColors = staticCompositionLocalOf { GaldavikColors() }
internal val LocalTypography = staticCompositionLocalOf { GaldavikTypography() }
internal val LocalSpacing = staticCompositionLocalOf { GaldavikSpacing() }
internal val LocalShapes = staticCompositionLocalOf { GaldavikShapes() }

@Composable
fun GaldavikTheme(
    content: @Composable () -> Unit,
) {
    // Because these locals are static, changing any provided value recomposes all of content, not
    // just the readers.
    CompositionLocalProvider(
        LocalColors provides GaldavikColors(),
        LocalTypography provides GaldavikTypography(),
        LocalSpacing provides GaldavikSpacing(),
        LocalShapes provides GaldavikShapes(),
        content = content,
    )
}
