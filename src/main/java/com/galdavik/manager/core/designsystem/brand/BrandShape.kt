package com.galdavik.manager.core.designsystem.brand

/**
 * Figures a mosaic cell can draw; round figures pulse on the tide instead of turning.
 * Only Dot, Ring, Five and Dots count as round. Arc, Half, Qtl and Qbr do not.
 */
enum class BrandShape {
    Qtl,
    Qbr,
    Ring,
    Arc,
    Dot,
    Dots,
    Five,
    Diam,
    Half,
    Tri,
    Sq,
    ;

    /** Whether the shape is a round one. */
    val round: Boolean get() = this == Dot || this == Ring || this == Five || this == Dots
}
