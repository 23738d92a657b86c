/*
 * Body for the product update call, where every field except minimumStock must be supplied.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

import java.math.BigDecimal

data class UpdateProductRequest(
    val categoryPublicId: String,
    val name: String,
    val description: String,
    val brand: String,
    val unit: String,
    val salePrice: BigDecimal,
    val minimumStock: BigDecimal?,
)
