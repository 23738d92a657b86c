/*
 * Turns a per-product key function into an index-based one by looking up the item at each index.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import com.galdavik.manager.feature.catalog.products.domain.model.ProductItem

internal class ProductKeyAt(
    private val key: (ProductItem) -> Any,
    private val items: List<ProductItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
