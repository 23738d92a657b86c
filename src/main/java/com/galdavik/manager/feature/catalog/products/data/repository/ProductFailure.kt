/*
 * Unchecked exception carrying a ProductFailureReason; its message and cause stay null.
 */
package com.galdavik.manager.feature.catalog.products.data.repository

class ProductFailure(
    val reason: ProductFailureReason,
) : RuntimeException()
