/*
 * Names each state the product editor can be in, Closed included.
 */
package com.galdavik.manager.feature.catalog.products.presentation.editor

enum class ProductEditorPhase {
    Closed,
    Loading,
    Ready,
    Saving,
    Success,
    PartialSuccess,
    Error,
    UnknownCreate,
}
