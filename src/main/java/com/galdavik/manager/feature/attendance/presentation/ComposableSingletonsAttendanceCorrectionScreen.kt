/*
 * Provides the correction screen's fixed pieces: two loading placeholders, an empty-state block, a
 * 24 dp clock icon and a trailing spacer. All but clockIcon are LazyItemScope extensions used as
 * lazy list item content, and each is built once as an object property.
 */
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
    val loadingSkeleton: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            SkeletonBlock(Modifier.fillMaxWidth().height(160.dp))
        }

    /**
     * Same content as loadingSkeleton but a distinct instance, so the two can diverge independently.
     */
    val workdaysLoadingSkeleton: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            SkeletonBlock(Modifier.fillMaxWidth().height(160.dp))
        }

    val noWorkdaysBlock: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            // Uses the calendar icon from AttendanceVisuals, and its text says no recent workdays
            // were found under the user's current employment link.
            GaldavikStateBlock(
                icon = AttendanceVisuals.calendar,
                title = "Sin jornadas para corregir",
                detail = "No encontramos jornadas recientes con tu vínculo laboral actual.",
            )
        }

    /**
     * This is not a list item because it takes the tint as a parameter. Callers can color the same
     * cached lambda differently, while the icon and its 24 dp size stay fixed.
     */
    val clockIcon: @Composable (Color) -> Unit =
        @Composable
        { tint: Color ->
            GaldavikIcon(
                icon = AttendanceVisuals.clock,
                tint = tint,
                size = 24.dp,
            )
        }

    val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            Spacer(modifier = Modifier.height(24.dp))
        }
}
