package com.galdavik.manager.core.designsystem.brand

/**
 * All animatable values the mark reads in one frame, grouped into a single
 * parameter.
 *
 * Defaults are the resting mark: arcs fully drawn and the whole word showing.
 *
 * @param arcsRotation arcs' rotation, degrees
 * @param arcDraw per-arc draw fraction 0..1 (null = arcs fully drawn)
 * @param arcsAlpha arc-layer opacity multiplier
 * @param sScale scale of the letter mark
 * @param sAlpha opacity of the letter mark
 * @param wordReveal the word's reveal: 0 = nothing showing, 1 = whole word
 */
class BrandMarkState(
    val arcsRotation: Float = 0f,
    val arcDraw: FloatArray? = null,
    val arcsAlpha: Float = 1f,
    val sScale: Float = 1f,
    val sAlpha: Float = 1f,
    val wordReveal: Float = 1f,
)
