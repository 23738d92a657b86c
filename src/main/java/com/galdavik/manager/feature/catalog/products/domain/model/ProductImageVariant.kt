/*
 * The two image variants a ProductImage can name: THUMBNAIL or DETAIL.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

enum class ProductImageVariant {
    THUMBNAIL,
    DETAIL,
}
