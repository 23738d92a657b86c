/*
 * Image reference: a publicId plus the ProductImageVariant it names.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

data class ProductImage(
    val publicId: String,
    val variant: ProductImageVariant,
)
