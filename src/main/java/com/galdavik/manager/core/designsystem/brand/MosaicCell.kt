package com.galdavik.manager.core.designsystem.brand

import androidx.compose.ui.graphics.Color

/**
 * One cell of the mosaic: grid position, shape (null for an empty cell), colours, rotation (degrees,
 * a multiple of 90) and start delay (ms after popAt).
 */
data class MosaicCell(
    val r: Int,
    val c: Int,
    val shape: BrandShape?,
    val bg: Color?,
    val fg: Color,
    val rot: Int,
    val delay: Int,
)
