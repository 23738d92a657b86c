/*
 * Names five display phases of the product list, with Forbidden kept apart from Error.
 */
package com.galdavik.manager.feature.catalog.products.presentation

enum class ProductListPhase {
    InitialLoading,
    Content,
    Empty,
    Error,
    Forbidden
}
