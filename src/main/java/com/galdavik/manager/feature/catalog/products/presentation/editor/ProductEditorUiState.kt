/*
 * Holds the immutable state of the product editor: whether it is open, create or edit mode,
 * current and starting form, categories, pending image change, errors and one-shot flags. The
 * derived flags are computed from these fields rather than stored.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.domain.model.ProductCategory

data class ProductEditorUiState(
    val phase: ProductEditorPhase = ProductEditorPhase.Closed,
    val mode: ProductEditorMode? = null,
    val form: ProductEditorForm = ProductEditorForm(),
    val initialForm: ProductEditorForm = ProductEditorForm(),
    val categories: List<ProductCategory> = emptyList(),
    val imageChange: ProductImageChange = ProductImageChange.Unchanged,
    val fieldErrors: Map<String, String> = emptyMap(),
    val imageError: String? = null,
    val error: ProductFailureReason? = null,
    val savedProductId: String? = null,
    val dataSaved: Boolean = false,
    val confirmDiscard: Boolean = false,
    val sessionLost: Boolean = false,
) {
    val isOpen: Boolean get() = phase != ProductEditorPhase.Closed

    /**
     * True when the form differs from its starting copy by data class equality, or when any image
     * replace or delete is pending even though the form matches.
     */
    val isDirty: Boolean get() = form != initialForm || imageChange != ProductImageChange.Unchanged

    /**
     * A null mode is treated as not create.
     */
    val isCreate: Boolean get() = mode == ProductEditorMode.Create
}
