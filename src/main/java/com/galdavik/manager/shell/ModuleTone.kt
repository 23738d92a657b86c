/*
 * Pairs each module accent colour with the content colour used for anything drawn on top of it.
 */
package com.galdavik.manager.shell

import androidx.compose.ui.graphics.Color
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette

internal enum class ModuleTone(val color: Color, val content: Color = Color.White) {
    Blue(GaldavikPalette.blue),
    Deep(GaldavikPalette.deep),
    Cyan(Color(0xFF00A3BF)),
    Orange(Color(0xFFFF8A00)),
    Green(Color(0xFF00A37A)),
    /**
     * Yellow is the only tone that replaces the default white content colour.
     */
    Yellow(GaldavikPalette.yellow, Color(0xFF4A3800)),
    Red(Color(0xFFE5484D))
}
