/*
 * Bundles product search text with optional availability, category and stock-state filters, each
 * defaulting to null.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

data class ProductQuery(
    val search: String = "",
    val availability: ProductAvailability? = null,
    val categoryPublicId: String? = null,
    val stockState: ProductStockState? = null
)
