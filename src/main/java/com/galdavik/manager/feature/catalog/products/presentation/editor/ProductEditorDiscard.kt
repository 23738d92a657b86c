/*
 * A no-argument function object whose every call runs ProductEditorViewModel.discard and nothing
 * else.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorDiscard(
    private val viewModel: ProductEditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.discard()
    }
}
