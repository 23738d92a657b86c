package com.galdavik.manager.core.designsystem.brand

/**
 * Process-wide flag recording whether the opening brand animation has already
 * played.
 */
object BrandOpening {
    /**
     * Held only in memory, so a new process starts unplayed again.
     */
    var played: Boolean = false
}
