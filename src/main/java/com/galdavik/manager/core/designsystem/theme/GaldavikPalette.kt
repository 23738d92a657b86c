package com.galdavik.manager.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Every value is ARGB with alpha 0xFF, so all colors are fully opaque.
 */
object GaldavikPalette {
    val Blue = Color(0xFF0068D4)
    /**
     * A shade darker than Blue.
     */
    val BluePress = Color(0xFF005BB9)
    val Deep = Color(0xFF004E9B)
    val Cyan = Color(0xFF00C2DE)
    val Yellow = Color(0xFFFFD000)
    val Orange = Color(0xFFFF9A1F)
    val Green = Color(0xFF008B68)
    val Red = Color(0xFFC52828)
    val Ink = Color(0xFF0D2A4D)
    val Text = Color(0xFF2C3E55)
    val Muted = Color(0xFF5D6B7C)
    val Line = Color(0xFFE2E9F2)
    val Canvas = Color(0xFFF5F8FC)
    val Tone = Color(0xFFEEF5FD)
    val ToneStrong = Color(0xFFDCEBFB)
    val White = Color(0xFFFFFFFF)

    val SceneTop = Color(0xFF0B76E2)
    val SceneBottom = Color(0xFF005BBF)
}
