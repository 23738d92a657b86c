/*
 * A no-argument function object whose every call runs ProductEditorViewModel.dismissDiscard and
 * nothing else.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorDismissDiscard(
    private val viewModel: ProductEditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissDiscard()
    }
}
