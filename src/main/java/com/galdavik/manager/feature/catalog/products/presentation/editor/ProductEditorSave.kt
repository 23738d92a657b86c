/*
 * A no-argument function object whose every call runs ProductEditorViewModel.save and nothing
 * else.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

internal class ProductEditorSave(
    private val viewModel: ProductEditorViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
