package com.galdavik.manager.core.designsystem.brand

import androidx.compose.ui.graphics.Color

/** One cell of the mosaic: grid position, shape, colours, rotation and start delay. */
internal class MosaicCell(
    val r: Int,
    val c: Int,
    val shape: BrandShape,
    val bg: Color?,
    val fg: Color,
    val rot: Int,
    val delay: Int,
)
