/*
 * A (String) -> Unit function object that passes the raw price text, unparsed, to
 * ProductEditorViewModel.price.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorPriceChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.price(value)
    }
}
