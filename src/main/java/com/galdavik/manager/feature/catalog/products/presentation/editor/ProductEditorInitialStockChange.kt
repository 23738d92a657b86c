/*
 * A (String) -> Unit function object that passes the raw initial stock text, unparsed, to
 * ProductEditorViewModel.initialStock.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorInitialStockChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.initialStock(value)
    }
}
