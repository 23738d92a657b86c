/*
 * A (String) -> Unit function object that passes each description string, untrimmed and unchecked,
 * to ProductEditorViewModel.description.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorDescriptionChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.description(value)
    }
}
