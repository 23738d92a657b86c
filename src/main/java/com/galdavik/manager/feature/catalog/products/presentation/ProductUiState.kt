/*
 * Holds the product list screen's state as one immutable value: search text and query, categories
 * with an error flag, loaded items with phase and failure reason, paging progress, a one-off
 * notice, the detail pane and a lost-session flag.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.domain.model.ProductCategory
import com.galdavik.manager.feature.catalog.products.domain.model.ProductItem
import com.galdavik.manager.feature.catalog.products.domain.model.ProductQuery

data class ProductUiState(
    val searchInput: String = "",
    val query: ProductQuery = ProductQuery(),
    val categories: List<ProductCategory> = emptyList(),
    val categoriesError: Boolean = false,
    val items: List<ProductItem> = emptyList(),
    val phase: ProductListPhase = ProductListPhase.InitialLoading,
    val listError: ProductFailureReason? = null,
    val loadingMore: Boolean = false,
    val nextPageError: Boolean = false,
    val loadedPage: Int = -1,
    val totalElements: Long = 0,
    val totalPages: Long = 0,
    val notice: String? = null,
    val detail: ProductDetailState = ProductDetailState.Closed,
    val sessionLost: Boolean = false,
) {
    /**
     * Pages count from zero and loadedPage stays -1 until one loads, so there is no next page
     * before that; loadedPage 2 with totalPages 3 gives 3 < 3, false.
     */
    val hasNextPage: Boolean
        get() = loadedPage >= 0 && loadedPage + 1 < totalPages
}
