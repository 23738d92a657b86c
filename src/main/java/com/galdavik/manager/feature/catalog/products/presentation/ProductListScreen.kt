/*
 * Draws the product catalog screen as one lazy list: a fixed header item holds the title, the
 * notice, the create button, the search field, the availability control and a collapsible
 * category/stock filter panel, and the items after it depend on state.phase. Every value shown is
 * read from ProductUiState, and every user action (search, filter, paging, opening a detail,
 * retry) is passed to ProductViewModel. The caller owns the scroll state and the open flag of the
 * filter panel. In the Content phase the list shows a count, one ProductRow per product and a
 * load-more item; any other phase shows one animated state block.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikAnimatedMessage
import com.galdavik.manager.core.designsystem.components.GaldavikChip
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSegmentedControl
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.GaldavikTextField
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.SkeletonBlock
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.domain.model.ProductAvailability
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImageVariant
import com.galdavik.manager.feature.catalog.products.domain.model.ProductItem
import com.galdavik.manager.feature.catalog.products.domain.model.ProductStockState

/**
 * Label-to-filter pairs for the availability control, where null means no filter. The list order
 * is the segment index, used both to find the selected segment and to map a tap back to a value:
 * tapping index 2 calls viewModel.availability(UNAVAILABLE), and tapping index 0 clears the
 * filter.
 */
private val availabilityOptions = listOf<Pair<String, ProductAvailability?>>(
    "Todos" to null,
    "Disponibles" to ProductAvailability.AVAILABLE,
    "No disponibles" to ProductAvailability.UNAVAILABLE,
)

/**
 * Label-to-filter pairs for the stock control, where null means any stock level. The order fixes
 * the index mapping, so tapping index 3 sends OUT_OF_STOCK and index 0 sends null.
 */
private val stockOptions = listOf<Pair<String, ProductStockState?>>(
    "Todas" to null,
    "En stock" to ProductStockState.IN_STOCK,
    "Crítico" to ProductStockState.CRITICAL,
    "Sin stock" to ProductStockState.OUT_OF_STOCK,
)

/**
 * Has no local state: filtersOpen and listState come from the caller, so the panel's open flag and
 * the scroll position live wherever the caller keeps them. The panel only opens or closes when the
 * caller feeds a new filtersOpen back.
 */
@Composable
fun ProductListScreen(
    state: ProductUiState,
    viewModel: ProductViewModel,
    onCreate: () -> Unit,
    listState: LazyListState,
    filtersOpen: Boolean,
    onFiltersOpenChange: (Boolean) -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    // The keyboard controller may be null, and the search action then does nothing because it is
    // called through ?.
    val keyboard = LocalSoftwareKeyboardController.current

    // imePadding shrinks the list above the soft keyboard so the search field stays reachable, and
    // the larger bottom padding leaves room after the last item.
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        state = listState,
        contentPadding = PaddingValues(start = spacing.lg, top = spacing.lg, end = spacing.lg, bottom = spacing.xxl),
    ) {
        // The whole header, filters included, is one item with a fixed key, so it scrolls away
        // with the list and keeps its identity while the phase items below it change.
        item(key = "header") {
            BasicText("Gestión de Productos", style = typography.title.copy(color = colors.textPrimary))
            Spacer(Modifier.height(spacing.xs))
            BasicText(
                "Administra el catálogo de productos de tu sede.",
                style = typography.body.copy(color = colors.textSecondary),
            )
            GaldavikAnimatedMessage(state.notice, Modifier, GaldavikTone.Success, spacing.md)
            Spacer(Modifier.height(spacing.md))
            GaldavikPrimaryButton(
                text = "Nuevo producto",
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = GaldavikIcons.add,
            )
            Spacer(Modifier.height(spacing.lg))

            // The field shows state.searchInput, the raw text, while the filters below read
            // state.query. The Search IME action only hides the keyboard and sends nothing, so any
            // search must come from onValueChange.
            GaldavikTextField(
                value = state.searchInput,
                label = "Buscar",
                placeholder = "Buscar producto, SKU o código",
                onValueChange = ProductSearchReference(viewModel),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
                leadingContent = { GaldavikIcon(GaldavikIcons.search, GaldavikDesignSystem.colors.textSecondary, size = 20.dp) },
                trailingContent = {
                    ClearSearchContent(state, viewModel, it)
                },
            )
            Spacer(Modifier.height(spacing.md))
            val availabilityLabels = availabilityOptions.map { it.first }
            val availabilityIndex = availabilityOptions.indexOfFirst { it.second == state.query.availability }
            GaldavikSegmentedControl(
                options = availabilityLabels,
                selectedIndex = availabilityIndex.coerceAtLeast(0),
                onSelect = { viewModel.availability(availabilityOptions[it].second) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(spacing.sm))
            // Sends the negated flag to the caller and does not change it here.
            FiltersToggle(open = filtersOpen, onToggle = { onFiltersOpenChange(!filtersOpen) })
            // Enter uses the default fade with an expand, and exit uses a 150 fade with a shrink.
            // The panel content is composed only while visible or animating.
            AnimatedVisibility(
                visible = filtersOpen,
                enter = fadeIn(animationSpec = GaldavikMotion.fade()) +
                    expandVertically(animationSpec = GaldavikMotion.smooth()),
                exit = fadeOut(animationSpec = GaldavikMotion.fade(150)) +
                    shrinkVertically(animationSpec = GaldavikMotion.smooth()),
            ) {
                Column {
                    Spacer(Modifier.height(spacing.sm))
                    BasicText("Categoría", style = typography.label.copy(color = colors.textPrimary))
                    Spacer(Modifier.height(spacing.xs))
                    when {
                        // When categories fail to load, the chips are replaced by a message and a
                        // retry button, and the stock control below still shows and works.
                        state.categoriesError -> {
                            BasicText(
                                "No se pudieron cargar las categorías.",
                                style = typography.bodySmall.copy(color = colors.textSecondary),
                            )
                            Spacer(Modifier.height(spacing.xs))
                            GaldavikSecondaryButton(
                                text = "Reintentar",
                                onClick = ProductRetryFallbackReference(viewModel),
                                leadingIcon = GaldavikIcons.refresh,
                            )
                        }

                        else -> {
                            // Scrolls sideways, so a long category list stays on one line instead
                            // of wrapping. rememberScrollState keeps the offset across
                            // recompositions while the panel stays composed.
                            Row(
                                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                            ) {
                                // "Todas" is selected when no category is set and clears the
                                // filter when tapped. Each chip is selected when its publicId
                                // equals the query's, so at most one chip is selected when the
                                // publicIds differ. With an empty category list only "Todas"
                                // appears.
                                GaldavikChip("Todas", state.query.categoryPublicId == null, { viewModel.category(null) })
                                for (category in state.categories) {
                                    GaldavikChip(
                                        category.name,
                                        state.query.categoryPublicId == category.publicId,
                                        { viewModel.category(category.publicId) },
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(spacing.md))
                    BasicText("Existencias", style = typography.label.copy(color = colors.textPrimary))
                    Spacer(Modifier.height(spacing.xs))
                    val stockLabels = stockOptions.map { it.first }
                    // Same fallback as availability: a stock state missing from stockOptions gives
                    // -1, which becomes index 0, "Todas".
                    val stockIndex = stockOptions.indexOfFirst { it.second == state.query.stockState }
                    GaldavikSegmentedControl(
                        options = stockLabels,
                        selectedIndex = stockIndex.coerceAtLeast(0),
                        onSelect = { viewModel.stockState(stockOptions[it].second) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            Spacer(Modifier.height(spacing.lg))
        }

        // Only Content adds list items after the header, and every other phase adds a single item
        // keyed "state".
        when (state.phase) {
            ProductListPhase.Content -> {
                // Shows state.totalElements, not the size of state.items. The singular is used
                // only for exactly 1, so 0 gives "0 productos", 1 gives "1 producto" and 12 gives
                // "12 productos".
                item(key = "count") {
                    BasicText(
                        "${state.totalElements} ${if (state.totalElements == 1L) "producto" else "productos"}",
                        style = typography.bodySmall.copy(color = colors.textSecondary),
                        modifier = Modifier.animateItem(),
                    )
                    Spacer(Modifier.height(spacing.sm))
                }
                // Keyed by publicId, so rows keep their identity and animation across pages and
                // filter changes. Keys must be unique within state.items, because LazyColumn
                // rejects duplicate keys.
                items(state.items, key = { it.publicId }) { product ->
                    ProductRow(
                        product = product,
                        viewModel = viewModel,
                        onClick = { viewModel.openDetail(product.publicId) },
                    )
                    // A divider follows every row, the last one included.
                    HorizontalDivider(color = colors.border)
                }
                // The load-more item exists only while hasNextPage. The warning text is null, and
                // so hidden, unless nextPageError is set, and the spacer under it appears only in
                // that case so the button does not move otherwise.
                if (state.hasNextPage) {
                    item(key = "more") {
                        Column(modifier = Modifier.animateItem()) {
                            Spacer(Modifier.height(spacing.lg))
                            GaldavikAnimatedMessage(
                                text = if (state.nextPageError) "No se pudo cargar la siguiente página." else null,
                                tone = GaldavikTone.Warning,
                            )
                            if (state.nextPageError) Spacer(Modifier.height(spacing.sm))
                            // While loadingMore the button switches its label and passes loading =
                            // true, and each tap calls viewModel.loadNextPage.
                            GaldavikSecondaryButton(
                                text = if (state.loadingMore) "Cargando…" else "Cargar más productos",
                                onClick = viewModel::loadNextPage,
                                modifier = Modifier.fillMaxWidth(),
                                loading = state.loadingMore,
                            )
                        }
                    }
                }
            }
            else -> item(key = "state") {
                // Crossfades between the non-content phases, for example from the skeleton to the
                // empty block, with a longer fade-in than fade-out.
                AnimatedContent(
                    targetState = state.phase,
                    modifier = Modifier.animateItem(),
                    transitionSpec = {
                        fadeIn(animationSpec = GaldavikMotion.fade(280)) togetherWith
                            fadeOut(animationSpec = GaldavikMotion.fade(150))
                    },
                    label = "Galdavik product phase",
                ) { phase ->
                    when (phase) {
                        // Shown while state.phase is InitialLoading.
                        ProductListPhase.InitialLoading -> ProductListSkeleton()
                        ProductListPhase.Empty -> GaldavikStateBlock(GaldavikIcons.searchOff, "Sin resultados", "No encontramos productos con estos filtros.")
                        ProductListPhase.Forbidden -> GaldavikStateBlock(GaldavikIcons.lock, "Sin acceso", "Productos no está disponible para esta sede.")
                        // A Connection failure shows the offline icon, and any other reason shows
                        // the generic error icon. The body text comes from
                        // state.listError.userMessage().
                        ProductListPhase.Error -> GaldavikStateBlock(
                            icon = if (state.listError == ProductFailureReason.Connection) GaldavikIcons.offline else GaldavikIcons.error,
                            title = "No pudimos cargar los productos",
                            state.listError.userMessage(),
                            tone = GaldavikTone.Warning,
                        ) {
                            GaldavikSecondaryButton(
                                text = "Reintentar", onClick = ProductRetryReference(viewModel),
                                modifier = Modifier.fillMaxWidth(), leadingIcon = GaldavikIcons.refresh,
                            )
                        }
                        // The outer when already handles Content, so this branch only gives this
                        // when a Content case and draws a 1dp spacer if reached.
                        ProductListPhase.Content -> Spacer(Modifier.height(1.dp))
                    }
                }
            }
        }
    }
}

/**
 * Toggle row for the filter panel: the expand chevron rotates with an animation from 0 to 180
 * degrees while open, and the row has a minimum height of 48dp for touch. The accessibility
 * description changes between "Ocultar filtros" and "Mostrar filtros" to match the action a tap
 * performs. The tap only calls onToggle, so the panel opens or closes when the caller changes
 * open.
 */
@Composable
private fun FiltersToggle(open: Boolean, onToggle: () -> Unit) {
    val colors = GaldavikDesignSystem.colors
    val rotation by animateFloatAsState(
        targetValue = if (open) 180f else 0f,
        animationSpec = GaldavikMotion.smooth(),
        label = "Galdavik filters chevron",
    )
    Row(
        modifier = Modifier.heightIn(min = 48.dp)
            .galdavikClickable(shape = GaldavikDesignSystem.shapes.control, pressedScale = 0.985f, onClick = onToggle)
            .clip(GaldavikDesignSystem.shapes.control)
            .semantics { contentDescription = if (open) "Ocultar filtros" else "Mostrar filtros" }
            .padding(horizontal = GaldavikDesignSystem.spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GaldavikIcon(GaldavikIcons.filters, tint = colors.primary, size = 20.dp)
        Spacer(Modifier.width(8.dp))
        BasicText(
            "Categoría y existencias",
            style = GaldavikDesignSystem.typography.label.copy(color = colors.primary),
        )
        Spacer(Modifier.width(4.dp))
        GaldavikIcon(GaldavikIcons.expandMore, tint = colors.primary, size = 20.dp, modifier = Modifier.rotate(rotation))
    }
}

/**
 * One tappable product row: a 70dp thumbnail, a text column that takes the remaining width, and a
 * trailing chevron, with a minimum height of 116dp. The whole row gets one accessibility
 * description built from the same priceText and availabilityText helpers as the visible price and
 * badge, so spoken and shown values match. A tap runs onClick, which the list uses to open the
 * product's detail.
 */
@Composable
internal fun ProductRow(
    product: ProductItem,
    viewModel: ProductViewModel,
    onClick: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 116.dp)
            .galdavikClickable(shape = GaldavikDesignSystem.shapes.card, pressedScale = 0.985f, onClick = onClick)
            .semantics {
                // Joins name, code, category, price and availability and ends with "Ver detalle",
                // so a screen reader announces the row and its action together.
                contentDescription = "${product.name}, ${product.code}, ${product.categoryName}, ${priceText(product.price)}, ${availabilityText(product.availability)}. Ver detalle"
            }
            .padding(vertical = spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Asks for the THUMBNAIL variant and passes the product's publicId and the viewModel along
        // to ProductPicture. The 70dp size matches the skeleton's image block.
        ProductPicture(product.publicId, product.image, ProductImageVariant.THUMBNAIL, viewModel, Modifier.size(70.dp))
        Spacer(Modifier.width(spacing.sm))
        // weight(1f) gives the text column only the space left after the image and chevron, so
        // long names wrap to two lines and then end in an ellipsis instead of pushing the chevron
        // off the row.
        Column(modifier = Modifier.weight(1f)) {
            BasicText(
                product.name,
                style = typography.label.copy(color = colors.textPrimary),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            BasicText(
                product.code,
                style = typography.bodySmall.copy(color = colors.textSecondary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            BasicText(
                product.categoryName,
                style = typography.bodySmall.copy(color = colors.textSecondary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(spacing.xxs))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(spacing.xs)) {
                BasicText(priceText(product.price), style = typography.label.copy(color = colors.textPrimary))
                AvailabilityBadge(product.availability)
            }
        }
        Spacer(Modifier.width(spacing.xs))
        GaldavikIcon(GaldavikIcons.chevronRight, tint = colors.textSecondary.copy(alpha = 0.7f), size = 22.dp)
    }
}

/**
 * Loading placeholder with the same layout as ProductRow: a 70dp rounded image block and three
 * bars of decreasing width for the name, code and category lines.
 */
@Composable
private fun ProductListSkeleton() {
    val spacing = GaldavikDesignSystem.spacing
    Column(modifier = Modifier.fillMaxWidth()) {
        // Always draws five rows, whatever the page size.
        repeat(5) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SkeletonBlock(Modifier.size(70.dp), RoundedCornerShape(12.dp))
                Spacer(Modifier.width(spacing.sm))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SkeletonBlock(Modifier.fillMaxWidth(0.72f).height(14.dp))
                    SkeletonBlock(Modifier.fillMaxWidth(0.4f).height(11.dp))
                    SkeletonBlock(Modifier.fillMaxWidth(0.55f).height(11.dp))
                }
            }
        }
    }
}
