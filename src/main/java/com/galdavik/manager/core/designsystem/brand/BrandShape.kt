package com.galdavik.manager.core.designsystem.brand

/**
 * Only Dot, Ring, Five and Dots count as round. Arc, Half, Qtl and Qbr do not.
 */
internal enum class BrandShape {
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
