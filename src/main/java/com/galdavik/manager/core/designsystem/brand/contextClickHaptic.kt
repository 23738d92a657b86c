/*
 * Waits 330 ms, then fires one context-click haptic, keeping the caller suspended throughout.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.delay

/** 触觉：330 毫秒后一记干脆的震动 */
suspend fun contextClickHaptic(haptics: HapticFeedback) {
    // Cancelling the calling coroutine during this delay skips the vibration.
    delay(330)
    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
}
