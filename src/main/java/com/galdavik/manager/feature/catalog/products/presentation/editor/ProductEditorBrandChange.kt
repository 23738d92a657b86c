/*
 * A (String) -> Unit function object that passes each brand string, unchanged, to
 * ProductEditorViewModel.brand.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorBrandChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.brand(value)
    }
}
