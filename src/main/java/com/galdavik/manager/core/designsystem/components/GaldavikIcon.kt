/*
 * Draws one vector icon at a fixed square size, tinted in a single colour and hidden from
 * accessibility; the vector becomes a remembered painter that an Image sizes, strips of semantics
 * and recolours. The JvmName annotation names the JVM facade class GaldavikIconsKt.
 */
@file:JvmName("GaldavikIconsKt")

package com.galdavik.manager.core.designsystem.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun GaldavikIcon(
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp
) {
    val painter = rememberVectorPainter(icon)
    // ColorFilter.tint defaults to SrcIn blending, so every drawn pixel takes the tint colour,
    // whatever colours the vector itself holds.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier
            .size(size)
            // Decorative: semantics are cleared so the icon stays silent to accessibility
            // services; the host supplies any label.
            .clearAndSetSemantics { },
        colorFilter = ColorFilter.tint(tint)
    )
}
