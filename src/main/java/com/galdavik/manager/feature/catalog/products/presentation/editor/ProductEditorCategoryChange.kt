/*
 * A (String) -> Unit function object that passes each category string, unchanged, to
 * ProductEditorViewModel.category.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorCategoryChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.category(value)
    }
}
