/*
 * Exposes the view model's loadNextPage as a no-argument function through delegation.
 */
package com.galdavik.manager.feature.catalog.products.presentation

internal class ProductLoadNextPageReference(
    private val viewModel: ProductViewModel,
) : () -> Unit by viewModel::loadNextPage
