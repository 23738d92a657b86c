package com.galdavik.manager.core.designsystem.components

/**
 * Each entry pairs an asset path with its own aspect ratio. The horizontal variants differ, so
 * ratios aren't interchangeable.
 */
enum class GaldavikLogo(
    internal val assetName: String,
    internal val aspectRatio: Float,
    internal val accessibilityName: String,
) {
    Symbol(
        assetName = "brand/galdavik_symbol_tonal.svg",
        aspectRatio = 1.082353f,
        accessibilityName = "Símbolo GALDAVIK",
    ),
    HorizontalColor(
        assetName = "brand/galdavik_logo_horizontal_color.svg",
        aspectRatio = 3.5560539f,
        accessibilityName = "GALDAVIK",
    ),
    HorizontalWhite(
        assetName = "brand/galdavik_logo_horizontal_white.svg",
        aspectRatio = 3.7314816f,
        accessibilityName = "GALDAVIK",
    ),
}
