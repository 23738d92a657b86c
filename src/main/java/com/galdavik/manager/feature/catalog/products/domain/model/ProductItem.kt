/*
 * Compact list row for a product: the category is reduced to its name, the image is optional, and
 * there are no stock fields.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

import java.math.BigDecimal

data class ProductItem(
    val publicId: String,
    val code: String,
    val name: String,
    val categoryName: String,
    val price: BigDecimal,
    val availability: ProductAvailability,
    val image: ProductImage?,
)
