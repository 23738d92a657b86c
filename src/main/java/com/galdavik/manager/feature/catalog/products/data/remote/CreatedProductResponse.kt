/*
 * Holds the id returned for a created product; it is nullable, so callers must handle its absence.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

data class CreatedProductResponse(
    val productPublicId: String?
)
