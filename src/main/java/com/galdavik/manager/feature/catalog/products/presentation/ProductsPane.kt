package com.galdavik.manager.feature.catalog.products.presentation

/**
 * Ordered: the animated pane transition derives horizontal list-to-detail motion from
 * [ProductsPane.ordinal]; reordering the entries changes that motion without warning.
 */
internal enum class ProductsPane { List, Detail, Editor }
