/*
 * Image upload descriptor; openStream is a function, so each call can open a fresh stream.
 */
package com.galdavik.manager.feature.catalog.products.data.repository

import java.io.InputStream

data class ProductImageUpload(
    val mimeType: String,
    val sizeBytes: Long,
    val openStream: () -> InputStream,
)
