/*
 * A (String) -> Unit function object that passes each name string, unchanged, to
 * ProductEditorViewModel.name.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorNameChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.name(value)
    }
}
