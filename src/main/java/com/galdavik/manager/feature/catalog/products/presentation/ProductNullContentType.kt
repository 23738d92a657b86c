/*
 * Content-type function that returns null for every item, giving them one type.
 */
package com.galdavik.manager.feature.catalog.products.presentation

internal object ProductNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
