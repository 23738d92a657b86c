/*
 * Carries the fields for creating a product, with prices and stock amounts kept as BigDecimal;
 * only minimumStock may be null.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

import java.math.BigDecimal

data class CreateProductRequest(
    val categoryPublicId: String,
    val name: String,
    val description: String,
    val brand: String,
    val unit: String,
    val salePrice: BigDecimal,
    val manufacturerBarcode: String,
    val initialStock: BigDecimal,
    val minimumStock: BigDecimal?
)
