package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.SkeletonBlock

// Static list items and the clock icon reused by the correction screen.
internal object ComposableSingletonsAttendanceCorrectionScreen {
    @Suppress("ktlint:standard:backing-property-naming") val `lambda-1`: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            SkeletonBlock(Modifier.fillMaxWidth().height(160.dp))
        }

    /**
     * Same content as lambda-1 but a distinct instance, so the two can diverge independently.
     */
    @Suppress("ktlint:standard:backing-property-naming") val `lambda-2`: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            SkeletonBlock(Modifier.fillMaxWidth().height(160.dp))
        }

    @Suppress("ktlint:standard:backing-property-naming") val `lambda-3`: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            // Fixed title and message; no screen state reaches this block.
            GaldavikStateBlock(
                icon = AttendanceVisuals.calendar,
                title = "Sin jornadas para corregir",
                detail = "No encontramos jornadas recientes con tu vínculo laboral actual.",
            )
        }

    /**
     * Unlike the others, this takes the tint as a parameter, so callers choose the colour while
     * the icon and 24 dp size stay fixed.
     */
    @Suppress("ktlint:standard:backing-property-naming") val `lambda-4`: @Composable (Color) -> Unit =
        @Composable
        { tint: Color ->
            GaldavikIcon(
                icon = AttendanceVisuals.clock,
                tint = tint,
                size = 24.dp,
            )
        }

    @Suppress("ktlint:standard:backing-property-naming") val `lambda-5`: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            Spacer(modifier = Modifier.height(24.dp))
        }
}
