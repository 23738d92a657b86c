/*
 * Names three stock conditions, used as the optional stock filter in ProductQuery.
 */
package com.galdavik.manager.feature.catalog.products.domain.model

enum class ProductStockState {
    IN_STOCK,
    OUT_OF_STOCK,
    CRITICAL
}
