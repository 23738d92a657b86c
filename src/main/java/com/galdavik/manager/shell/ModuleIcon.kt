package com.galdavik.manager.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem

/**
 * A module's square tile: the tone's color behind its icon, tinted with the tone's content color.
 * The icon takes about half of the tile.
 */
@Composable
internal fun ModuleIcon(
    icon: ImageVector,
    tone: ModuleTone,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(GaldavikDesignSystem.shapes.icon)
            .background(tone.color),
        contentAlignment = Alignment.Center,
    ) {
        GaldavikIcon(icon, tint = tone.content, size = size * 0.5f)
    }
}
