/*
 * Two-state availability flag shared by ProductItem and ProductDetail.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

enum class ProductAvailability {
    AVAILABLE,
    UNAVAILABLE,
}
