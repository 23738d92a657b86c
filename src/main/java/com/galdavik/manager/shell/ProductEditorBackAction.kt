/*
 * Turns the editor state and both view models into a no-argument callback that runs
 * backFromEditor.
 */
package com.galdavik.manager.shell

import com.galdavik.manager.feature.catalog.products.presentation.ProductViewModel
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorUiState
import com.galdavik.manager.feature.catalog.products.presentation.editor.ProductEditorViewModel

internal class ProductEditorBackAction(
    private val editor: ProductEditorUiState,
    private val editorViewModel: ProductEditorViewModel,
    private val productViewModel: ProductViewModel,
) : () -> Unit {

    /**
     * The editor state is fixed when the action is built, so newer state needs a new instance.
     */
    override fun invoke() {
        backFromEditor(editor, editorViewModel, productViewModel)
    }
}
