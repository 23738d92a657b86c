/*
 * Wraps one page of product rows with its paging counts, all of which may be null.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

data class ProductPageResponse(
    val items: List<ProductItemResponse>?,
    val page: Int?,
    val size: Int?,
    val totalElements: Long?,
    val totalPages: Long?,
)
