/*
 * Holds one product's full detail as returned by the detail call. Every field is nullable,
 * including the nested category and image, so missing values reach callers as null.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

import java.math.BigDecimal

data class ProductDetailResponse(
    val productPublicId: String?,
    val galdavikCode: String?,
    val name: String?,
    val description: String?,
    val brand: String?,
    val unit: String?,
    val salePrice: BigDecimal?,
    val manufacturerBarcode: String?,
    val category: ProductCategoryResponse?,
    val stock: BigDecimal?,
    val minimumStock: BigDecimal?,
    val localAvailability: String?,
    val image: ProductImageResponse?
)
