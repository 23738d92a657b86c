/*
 * Full product view: unlike ProductItem, it holds the whole ProductCategory, stock levels, and
 * optional description, brand, barcode and image.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

import java.math.BigDecimal

/**
 * Price and stock use BigDecimal, so the generated equals also compares scale: 1.0 and 1.00
 * differ.
 */
data class ProductDetail(
    val publicId: String,
    val code: String,
    val name: String,
    val description: String?,
    val brand: String?,
    val unit: String,
    val price: BigDecimal,
    val barcode: String?,
    val category: ProductCategory,
    val stock: BigDecimal,
    val minimumStock: BigDecimal,
    val availability: ProductAvailability,
    val image: ProductImage?,
)
