/*
 * Click action tied to one product: invoking it asks the view model to open the detail for that
 * product's publicId.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import com.galdavik.manager.feature.catalog.products.domain.model.ProductItem

internal class ProductOpenDetailAction(
    private val viewModel: ProductViewModel,
    private val product: ProductItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.openDetail(product.publicId)
    }
}
