package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without reacting to them.
internal suspend fun PointerInputScope.detectIgnoredTaps() {
    // detectTapGestures keeps looping until the pointerInput block is cancelled.
    detectTapGestures(onTap = {})
}
