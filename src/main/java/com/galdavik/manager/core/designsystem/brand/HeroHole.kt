package com.galdavik.manager.core.designsystem.brand

/**
 * Holds the ranges u0–u1 and v0–v1 (fractions 0..1 of the grid); cells whose centers fall strictly
 * inside stay empty. Nothing here checks their order.
 */
class HeroHole(
    val u0: Float,
    val u1: Float,
    val v0: Float,
    val v1: Float,
)
