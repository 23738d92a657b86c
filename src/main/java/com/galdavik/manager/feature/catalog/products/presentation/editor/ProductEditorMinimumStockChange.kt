/*
 * A (String) -> Unit function object that passes the raw minimum stock text, unparsed, to
 * ProductEditorViewModel.minimumStock.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorMinimumStockChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.minimumStock(value)
    }
}
