/*
 * Holds a category's id and name as parsed from the server; either may be null.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

data class ProductCategoryResponse(
    val publicId: String?,
    val name: String?
)
