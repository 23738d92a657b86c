/*
 * Models the product detail view as closed, loading, ready with a ProductDetail, or failed with a
 * ProductFailureReason; the sealed interface lets when-expressions cover every state exhaustively.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.domain.model.ProductDetail

sealed interface ProductDetailState {

    data object Closed : ProductDetailState

    data object Loading : ProductDetailState

    data class Ready(
        val product: ProductDetail
    ) : ProductDetailState

    data class Error(
        val reason: ProductFailureReason
    ) : ProductDetailState
}
