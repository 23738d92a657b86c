/*
 * Category reference: a publicId plus a display name, embedded in ProductDetail.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

data class ProductCategory(
    val publicId: String,
    val name: String,
)
