/*
 * Holds a single 20 dp gap typed as a LazyItemScope extension, so a lazy list can use it as item
 * content; as an object property, that one instance is reused.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static list item reused by the marks screen.
internal object ComposableSingletonsMyAttendanceMarksScreen {
    val gapSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable
        {
            Spacer(modifier = Modifier.height(20.dp))
        }
}
