/*
 * A (String) -> Unit function object that passes each unit string, unchanged, to
 * ProductEditorViewModel.unit.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorUnitChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.unit(value)
    }
}
