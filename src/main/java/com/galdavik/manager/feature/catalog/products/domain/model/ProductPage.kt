/*
 * One page of ProductItem rows, with its page index, size and overall totals.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

data class ProductPage(
    val items: List<ProductItem>,
    val page: Int,
    val size: Int,
    val totalElements: Long,
    val totalPages: Long,
)
