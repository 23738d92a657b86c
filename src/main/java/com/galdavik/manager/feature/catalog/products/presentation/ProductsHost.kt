/*
 * Picks one of three product screens to show and animates the switch between them. productsPane
 * turns the product and editor UI states into a pane. ProductsHost passes that pane to
 * AnimatedContent, and paneTransition chooses the enter and exit motion from the old and new pane.
 * The list's scroll state and filter-panel flag live in the host rather than in a pane, so they
 * persist while another pane is showing.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.rememberHeld
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.feature.catalog.products.domain.model.ProductDetail
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorScreen
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorUiState
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorViewModel

/**
 * The order of checks matters: an open editor always wins, whatever the detail state is. For
 * example, an open editor with a loaded detail gives Editor. A closed editor with a Closed detail
 * gives List. A closed editor with any other detail state gives Detail.
 */
internal fun productsPane(
    products: ProductUiState,
    editor: ProductEditorUiState,
): ProductsPane = when {
    editor.isOpen -> ProductsPane.Editor
    products.detail is ProductDetailState.Closed -> ProductsPane.List
    else -> ProductsPane.Detail
}

/**
 * Products UI: [ProductsPane.List] is the catalog, [ProductsPane.Detail] is the
 * product drilldown, and [ProductsPane.Editor] is full-screen product authoring.
 */
@Composable
internal fun ProductsHost(
    products: ProductUiState,
    productViewModel: ProductViewModel,
    editor: ProductEditorUiState,
    editorViewModel: ProductEditorViewModel,
    onCreate: () -> Unit,
    onEdit: (ProductDetail) -> Unit,
    onEditorBack: () -> Unit,
    onEditorContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = GaldavikDesignSystem.colors
    val pane = productsPane(products, editor)
    // This is remembered outside AnimatedContent, so it outlives the List pane's composition. When
    // the user goes back from Detail or Editor, the list reopens at the same scroll position.
    val listState: LazyListState = rememberLazyListState()
    // Saved across recreation and handed to the list, which reports back through the callback, so
    // the filter panel is still open or closed as it was when the list returns.
    var filtersOpen by rememberSaveable { mutableStateOf(false) }
    val detailState = products.detail
    val detailVisible = detailState !is ProductDetailState.Closed
    // While AnimatedContent animates the Detail pane out, that pane is still composed even though
    // products.detail is already Closed. That is why the pane reads heldDetail, not the live
    // state. The same applies to heldEditor after the editor closes.
    val heldDetail = rememberHeld(detailState, detailVisible)
    val heldEditor = rememberHeld(editor, editor.isOpen)

    // A transition runs only when the pane value changes. New data within the same pane, such as a
    // refreshed list, recomposes in place without animating. transitionSpec gets both the outgoing
    // and incoming pane so that paneTransition can choose a direction.
    AnimatedContent(
        targetState = pane,
        transitionSpec = { paneTransition(initialState, targetState) },
        label = "Galdavik products pane",
        modifier = modifier.fillMaxSize(),
    ) { targetPane ->
        val paneModifier = Modifier.fillMaxSize().let { paneModifier ->
                if (targetPane == ProductsPane.Editor) {
                    // Shadow comes before clip so the elevation is drawn outside the rounded top
                    // corners, and the background fills only the clipped shape.
                    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
                    paneModifier
                        .shadow(
                            elevation = 14.dp,
                            shape = shape,
                        )
                        .clip(shape)
                        .background(colors.background)
                } else {
                    // Every pane paints an opaque background. During overlap, the pane with the
                    // higher z-index therefore fully hides the pane beneath it.
                    paneModifier.background(colors.background)
                }
            }
        Box(modifier = paneModifier, contentAlignment = Alignment.TopStart) {
            when (targetPane) {
                // The trailing lambda is the list's filter callback. It writes the saved flag, so
                // the panel state survives leaving and re-entering the list.
                ProductsPane.List -> ProductListScreen(
                    products,
                    productViewModel,
                    onCreate,
                    listState,
                    filtersOpen,
                ) { open ->
                    filtersOpen = open
                }
                ProductsPane.Detail -> ProductDetailScreen(
                    heldDetail,
                    productViewModel,
                    onEdit,
                    products.notice,
                )
                ProductsPane.Editor -> ProductEditorScreen(
                    heldEditor,
                    editorViewModel,
                    onEditorBack,
                    onEditorContinue,
                )
            }
        }
    }
}

/**
 * The branches are tested in order: moves into or out of Editor first, then ordinal direction for
 * List and Detail. Example: Detail to List fails the two editor checks, and 0 > 1 is false, so it
 * takes the last branch. The list slides in from a third of the width on the left, while the
 * detail slides out fully to the right on top, because the incoming pane has z -1.
 */
private fun paneTransition(
    from: ProductsPane,
    to: ProductsPane,
): ContentTransform {
    // One spring-style spec with an IntOffset visibility threshold drives every slide, so the
    // offsets settle at whole pixels.
    val spatialSpec = GaldavikMotion.smooth(IntOffset.VisibilityThreshold)
    return when {
        // Applies from either List or Detail. The editor rises from a full-height offset below and
        // is drawn above (z 1) the previous pane, which shrinks to 94% and fades out over 280 ms.
        to == ProductsPane.Editor -> ContentTransform(
            targetContentEnter = slideInVertically(spatialSpec) { it },
            initialContentExit = scaleOut(
                animationSpec = GaldavikMotion.smooth(),
                targetScale = 0.94f,
            ) + fadeOut(
                animationSpec = GaldavikMotion.fade(280),
                targetAlpha = 0f,
            ),
            targetContentZIndex = 1f,
            sizeTransform = SizeTransform(clip = false),
        )
        // This mirrors the opening motion. The editor slides down out of view while the incoming
        // pane grows back from 94% scale. z -1 keeps the incoming pane under the departing editor
        // until it has left.
        from == ProductsPane.Editor -> ContentTransform(
            targetContentEnter = scaleIn(
                animationSpec = GaldavikMotion.smooth(),
                initialScale = 0.94f,
            ) + fadeIn(
                animationSpec = GaldavikMotion.fade(280),
                initialAlpha = 0f,
            ),
            initialContentExit = slideOutVertically(spatialSpec) { it },
            targetContentZIndex = -1f,
            sizeTransform = SizeTransform(clip = false),
        )
        // With List 0 and Detail 1, this handles List to Detail. The new pane enters from a full
        // width on the right, and the old one drifts left by a third. clip = false lets the offset
        // content draw outside the container's bounds.
        to.ordinal > from.ordinal -> ContentTransform(
            targetContentEnter = slideInHorizontally(spatialSpec) { it } +
                fadeIn(
                    animationSpec = GaldavikMotion.fade(200),
                    initialAlpha = 0f,
                ),
            initialContentExit = slideOutHorizontally(spatialSpec) { -it / 3 } +
                fadeOut(
                    animationSpec = GaldavikMotion.fade(280),
                    targetAlpha = 0f,
                ),
            targetContentZIndex = 1f,
            sizeTransform = SizeTransform(clip = false),
        )
        else -> ContentTransform(
            targetContentEnter = slideInHorizontally(spatialSpec) { -it / 3 } +
                fadeIn(
                    animationSpec = GaldavikMotion.fade(280),
                    initialAlpha = 0f,
                ),
            initialContentExit = slideOutHorizontally(spatialSpec) { it } +
                fadeOut(
                    animationSpec = GaldavikMotion.fade(200),
                    targetAlpha = 0f,
                ),
            targetContentZIndex = -1f,
            sizeTransform = SizeTransform(clip = false),
        )
    }
}
