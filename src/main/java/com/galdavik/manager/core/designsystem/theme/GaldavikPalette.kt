/*
 * Holds the brand's fixed colors as ARGB constants; every value has alpha FF, so each one is fully
 * opaque.
 */
package com.galdavik.manager.core.designsystem.theme

import androidx.compose.ui.graphics.Color

object GaldavikPalette {
    val blue = Color(0xFF0068D4)
    /**
     * A shade darker than blue.
     */
    val bluePress = Color(0xFF005BB9)
    /**
     * Darker still than bluePress, which makes blue, bluePress and deep three steps from light to
     * dark.
     */
    val deep = Color(0xFF004E9B)
    val cyan = Color(0xFF00C2DE)
    val yellow = Color(0xFFFFD000)
    val orange = Color(0xFFFF9A1F)
    val green = Color(0xFF008B68)
    val red = Color(0xFFC52828)
    val ink = Color(0xFF0D2A4D)
    val text = Color(0xFF2C3E55)
    val muted = Color(0xFF5D6B7C)
    val line = Color(0xFFE2E9F2)
    val canvas = Color(0xFFF5F8FC)
    val tone = Color(0xFFEEF5FD)
    val toneStrong = Color(0xFFDCEBFB)
    val white = Color(0xFFFFFFFF)

    /**
     * Scene colors for the top and bottom; the top one is the lighter.
     */
    val sceneTop = Color(0xFF0B76E2)
    val sceneBottom = Color(0xFF005BBF)
}
