package com.galdavik.manager.core.designsystem.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults mean reads outside GaldavikTheme still get the stock values rather than failing.
 */
private val LocalColors = staticCompositionLocalOf { GaldavikColors() }
private val LocalTypography = staticCompositionLocalOf { GaldavikTypography() }
private val LocalSpacing = staticCompositionLocalOf { GaldavikSpacing() }
private val LocalShapes = staticCompositionLocalOf { GaldavikShapes() }

@Composable
fun GaldavikTheme(
    content: @Composable () -> Unit,
) {
    // Provides fresh default instances, so inside matches the fallbacks above.
    CompositionLocalProvider(
        LocalColors provides GaldavikColors(),
        LocalTypography provides GaldavikTypography(),
        LocalSpacing provides GaldavikSpacing(),
        LocalShapes provides GaldavikShapes(),
        content = content,
    )
}
