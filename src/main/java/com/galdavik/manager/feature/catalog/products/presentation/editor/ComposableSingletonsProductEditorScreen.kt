/*
 * Holds one shared composable lambda that draws EditorSkeleton as a lazy list item.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProductEditorScreen {
    val editorSkeleton: @Composable LazyItemScope.() -> Unit = { EditorSkeleton() }
}
