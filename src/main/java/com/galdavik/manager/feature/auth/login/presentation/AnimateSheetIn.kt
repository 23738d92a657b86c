package com.galdavik.manager.feature.auth.login.presentation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.brand.easeEnter

/** Slide the sheet up from below: overshoot slightly past the top, then sit flush. */
internal suspend fun animateSheetIn(
    density: Density,
    sheetShift: Animatable<Float, AnimationVector1D>,
    sheetPx: Float,
) = sheetShift.animateTo(
    0f,
    keyframes {
        durationMillis = 860
        // Starts at 1.05 × sheetPx, the same spot snapSheetOffscreen uses, so the first frame
        // doesn't jump.
        sheetPx * 1.05f at 0 using easeEnter
        (-with(density) { 5.dp.toPx() }) at 705
        // After overshooting 5 dp upward at 705 ms, the sheet settles over the final 155 ms.
        0f at 860
    },
)
