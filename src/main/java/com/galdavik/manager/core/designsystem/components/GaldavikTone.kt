/*
 * Declares a closed set of four tone values with no data or behavior.
 */
package com.galdavik.manager.core.designsystem.components

/**
 * Reordering these constants changes their ordinal values and their natural sort order.
 */
enum class GaldavikTone {
    Info,
    Success,
    Error,
    Warning,
}
