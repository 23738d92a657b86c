/*
 * Records the pending image action: keep the current image, replace it with a selected one, or
 * delete it.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

sealed interface ProductImageChange {
    data object Unchanged : ProductImageChange
    data class Replace(val selected: SelectedProductImage) : ProductImageChange
    data object Delete : ProductImageChange
}
