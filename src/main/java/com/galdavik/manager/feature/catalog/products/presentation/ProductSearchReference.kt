/*
 * Delegates to the view model's search, passing the given query string straight through.
 */
package com.galdavik.manager.feature.catalog.products.presentation

internal class ProductSearchReference(
    private val viewModel: ProductViewModel,
) : (String) -> Unit by viewModel::search
