/*
 * A (String) -> Unit function object that passes each barcode string, unchanged, to
 * ProductEditorViewModel.barcode.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorBarcodeChange(
    private val viewModel: ProductEditorViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.barcode(value)
    }
}
