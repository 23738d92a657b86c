package com.galdavik.manager.core.designsystem.components

/**
 * Private to this file, so no other file can refer to these tones.
 */
private enum class ButtonTone {
    Primary,
    Secondary,
    Destructive
}
