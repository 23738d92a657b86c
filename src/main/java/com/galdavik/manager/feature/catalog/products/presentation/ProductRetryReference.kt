/*
 * Wraps the view model's retry as a plain function value through delegation.
 */
package com.galdavik.manager.feature.catalog.products.presentation

internal class ProductRetryReference(
    private val viewModel: ProductViewModel,
) : () -> Unit by viewModel::retry
