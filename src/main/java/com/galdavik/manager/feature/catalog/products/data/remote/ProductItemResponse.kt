/*
 * Holds one product row as returned by the server, including price, stock levels and an optional
 * image.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

import java.math.BigDecimal

/**
 * Every field is nullable, so callers must handle any value that is missing.
 */
data class ProductItemResponse(
    val productPublicId: String?,
    val galdavikCode: String?,
    val name: String?,
    val categoryPublicId: String?,
    val categoryName: String?,
    val unit: String?,
    val salePrice: BigDecimal?,
    val manufacturerBarcode: String?,
    val stock: BigDecimal?,
    val minimumStock: BigDecimal?,
    val localAvailability: String?,
    val stockState: String?,
    val image: ProductImageResponse?,
)
