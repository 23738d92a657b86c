/*
 * Exposes the view model's retry as a no-argument function through delegation.
 */
package com.galdavik.manager.feature.catalog.products.presentation

internal class ProductRetryFallbackReference(
    private val viewModel: ProductViewModel,
) : () -> Unit by viewModel::retry
