/*
 * Separates creating a new product from editing one; Edit carries the ProductDetail being edited.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

import com.galdavik.manager.feature.catalog.products.domain.model.ProductDetail

sealed interface ProductEditorMode {
    data object Create : ProductEditorMode
    data class Edit(val product: ProductDetail) : ProductEditorMode
}
