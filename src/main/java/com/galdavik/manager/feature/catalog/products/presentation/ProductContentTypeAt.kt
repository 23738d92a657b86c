/*
 * Turns a per-product content-type function into an index-based one by reading the item at that
 * index, which throws if out of range.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import com.galdavik.manager.feature.catalog.products.domain.model.ProductItem

internal class ProductContentTypeAt(
    private val contentType: (ProductItem) -> Any?,
    private val items: List<ProductItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
