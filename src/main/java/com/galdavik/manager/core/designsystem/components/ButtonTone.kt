package com.galdavik.manager.core.designsystem.components

/**
 * Tones of the shared button body in GaldavikButtons.kt.
 */
internal enum class ButtonTone {
    Primary,
    Secondary,
    Destructive
}
