/*
 * Describes a picked image by its URI string, MIME type and size in bytes.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

data class SelectedProductImage(
    val uri: String,
    val mimeType: String,
    val sizeBytes: Long,
)
