/*
 * A no-argument function object whose every call runs ProductEditorViewModel.retryImage and
 * nothing else.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorRetryImage(
    private val viewModel: ProductEditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryImage()
    }
}
