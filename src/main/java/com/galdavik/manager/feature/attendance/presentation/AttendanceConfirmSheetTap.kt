/*
 * Turns any tap inside the pointer-input block into a call to the given back handler.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectBackTap(onBack: () -> Unit) {
    detectTapGestures(onTap = { onBack() })
}
