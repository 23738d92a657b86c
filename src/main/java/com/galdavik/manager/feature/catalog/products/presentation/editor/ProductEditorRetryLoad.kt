/*
 * A no-argument function object whose every call runs ProductEditorViewModel.retryLoad and nothing
 * else.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorRetryLoad(
    private val viewModel: ProductEditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLoad()
    }
}
