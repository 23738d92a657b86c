package com.galdavik.manager.core.designsystem.brand

/**
 * Holds the ranges u0–u1 and v0–v1. Nothing here checks their order.
 */
internal class HeroHole(
    val u0: Float,
    val u1: Float,
    val v0: Float,
    val v1: Float,
)
