/*
 * A no-argument function object whose every call runs ProductEditorViewModel.removeImage and
 * nothing else.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorRemoveImage(
    private val viewModel: ProductEditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeImage()
    }
}
