/*
 * Keeps the request detail screen's loading placeholder and trailing spacer as LazyItemScope
 * extension lambdas, each created once as an object property and shared by every composition.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.SkeletonBlock

// Static list items reused by the request detail screen.
internal object ComposableSingletonsMyAttendanceRequestDetailScreen {
    val loadingSkeleton: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            // At 280 dp, this placeholder is taller than the 160 dp skeletons the other screens in
            // this package use.
            SkeletonBlock(Modifier.fillMaxWidth().height(280.dp))
        }

    val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            Spacer(modifier = Modifier.height(24.dp))
        }
}
