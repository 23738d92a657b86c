/*
 * Identifies one image; its id and variant fill the image call's path segments.
 */
package com.galdavik.manager.feature.catalog.products.data.remote

data class ProductImageResponse(
    val publicId: String?,
    val variant: String?
)
