/*
 * Draws one lazy-list entry by index: the product row with a thin inset divider below, inside a
 * column that animates its placement. The instance holds the list, view model and colors, so a
 * lazy list can call it for each index.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.theme.GaldavikColors
import com.galdavik.manager.feature.catalog.products.domain.model.ProductItem

internal class ProductListItemContent(
    private val items: List<ProductItem>,
    private val viewModel: ProductViewModel,
    private val colors: GaldavikColors,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Indexing throws if the index is past the end, so this list must match the one the lazy
        // list takes its item count from.
        val product = items[index]
        // Animating appearance, removal and moves works best with stable item keys, so the list
        // should supply keys.
        Column(modifier = Modifier.animateItem()) {
            // The action is remembered per view model and product, so a new one is made only when
            // this index shows a different product.
            ProductRow(
                product = product,
                viewModel = viewModel,
                onClick = remember(viewModel, product) { ProductOpenDetailAction(viewModel, product) },
            )
            // 1dp divider, inset from the start.
            Spacer(
                modifier = Modifier
                    .padding(start = 82.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.border.copy(alpha = 0.7f)),
            )
        }
    }
}
