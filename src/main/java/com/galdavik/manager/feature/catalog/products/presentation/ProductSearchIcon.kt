/*
 * Draws the design system's search icon at a fixed 20 dp in the caller's tint.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons

@Composable
internal fun ProductSearchIcon(tint: Color) {
    // The size is fixed here, so callers can vary only the color.
    GaldavikIcon(icon = GaldavikIcons.search, tint = tint, size = 20.dp)
}
