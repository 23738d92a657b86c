/*
 * Shows a clear button for the product search only while the search input holds text, and tapping
 * it sends an empty query to the view model's search.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikIconButton
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion

@Composable
internal fun ClearSearchContent(
    state: ProductUiState,
    viewModel: ProductViewModel,
    tint: Color,
) {
    // Enter and exit both fade and scale, starting from or shrinking to 60% size, so the button
    // eases out once the input empties.
    AnimatedVisibility(
        visible = state.searchInput.isNotEmpty(),
        enter = fadeIn(GaldavikMotion.fade(150)) + scaleIn(GaldavikMotion.snappy(), 0.6f),
        exit = fadeOut(GaldavikMotion.fade(150)) + scaleOut(GaldavikMotion.snappy(), 0.6f),
    ) {
        // The click lambda is remembered per view model, so recompositions reuse one instance;
        // clearing the input makes visible false and hides this button.
        GaldavikIconButton(
            icon = GaldavikIcons.close,
            description = "Borrar búsqueda",
            onClick = remember(viewModel) { { viewModel.search("") } },
            tint = tint,
            iconSize = 18.dp,
        )
    }
}
