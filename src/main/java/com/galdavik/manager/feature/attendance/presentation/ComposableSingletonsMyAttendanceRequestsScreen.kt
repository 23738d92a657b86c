/*
 * Supplies the requests screen's fixed list items: two identical loading placeholders, an
 * empty-state block and a trailing spacer. Each is a LazyItemScope extension lambda held as an
 * object property, so it is built once and the same instance can be passed as item content on
 * every composition.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.SkeletonBlock

// Static list items reused by the requests screen.
internal object ComposableSingletonsMyAttendanceRequestsScreen {
    /**
     * loadingSkeleton and firstLoadSkeleton render the same 160 dp full-width block, but each is
     * its own instance, so either can be changed without affecting the other.
     */
    val loadingSkeleton: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            SkeletonBlock(Modifier.fillMaxWidth().height(160.dp))
        }

    val firstLoadSkeleton: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            SkeletonBlock(Modifier.fillMaxWidth().height(160.dp))
        }

    val emptyBlock: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            // Unlike the correction screen's empty state, this uses the Material EventBusy icon.
            // Its text says there are no requests yet and that corrections or absence
            // justifications will appear here with their status.
            GaldavikStateBlock(
                icon = Icons.Rounded.EventBusy,
                title = "Aún no tienes solicitudes",
                detail = "Cuando corrijas una marcación o justifiques una ausencia, la verás aquí con su estado.",
            )
        }

    val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            Spacer(modifier = Modifier.height(24.dp))
        }
}
