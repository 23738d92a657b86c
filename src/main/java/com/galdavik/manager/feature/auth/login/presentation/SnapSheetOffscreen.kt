package com.galdavik.manager.feature.auth.login.presentation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Park the sheet fully offscreen, instantly. */
internal suspend fun snapSheetOffscreen(sheetShift: Animatable<Float, AnimationVector1D>, sheetPx: Float) =
    sheetShift.snapTo(sheetPx * 1.05f)
