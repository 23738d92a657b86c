/*
 * Defines three stateless composable lambdas typed as LazyItemScope extensions, so each can be
 * passed directly as the content of a lazy list item. As object properties they are created once,
 * and every caller receives the same instance.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikMessage
import com.galdavik.manager.core.designsystem.components.SkeletonBlock

// Static list items reused by the absence screen.
internal object ComposableSingletonsAttendanceAbsenceScreen {
    val loadingSkeleton: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            SkeletonBlock(Modifier.fillMaxWidth().height(160.dp))
        }

    /**
     * Shows a fixed Spanish notice saying the request will be reviewed by the responsible team and
     * that approval does not automatically carry a pay effect.
     */
    val notice: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            GaldavikMessage(text = "Tu solicitud será evaluada por el equipo responsable. La aprobación no implica automáticamente un efecto remunerativo.")
        }

    val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            Spacer(modifier = Modifier.height(24.dp))
        }
}
