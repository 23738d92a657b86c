/*
 * Every field is a String, so each value stays as the text entered.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

/**
 * The defaults give an empty form with unit UNIT and initial stock 0.
 */
data class ProductEditorForm(
    val name: String = "",
    val categoryPublicId: String = "",
    val description: String = "",
    val brand: String = "",
    val unit: String = "UNIT",
    val price: String = "",
    val barcode: String = "",
    val initialStock: String = "0",
    val minimumStock: String = "",
)
