/*
 * Shows one product's detail as a scrolling column whose header (back button and an optional
 * success notice) stays fixed while the body cross-fades between the Closed, Loading, Error and
 * Ready states of ProductDetailState. Back actions in both the header and the error block call
 * viewModel.closeDetail, and editing is passed up through onEdit with the loaded ProductDetail.
 * The Ready content numbers its rows one by one so staggeredEntrance can animate them in order,
 * and DetailSkeleton follows the same vertical layout while loading.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikAnimatedMessage
import com.galdavik.manager.core.designsystem.components.GaldavikIconButton
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.SkeletonBlock
import com.galdavik.manager.core.designsystem.components.staggeredEntrance
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.domain.model.ProductDetail
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImageVariant

@Composable
fun ProductDetailScreen(
    state: ProductDetailState,
    viewModel: ProductViewModel,
    onEdit: (ProductDetail) -> Unit,
    notice: String?,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    // The end padding is spacing.xxl instead of spacing.sm, leaving extra room below the last
    // field, and imePadding keeps the list above the on-screen keyboard.
    LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(spacing.lg, spacing.sm, spacing.lg, spacing.xxl)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GaldavikIconButton(GaldavikIcons.back, "Volver al listado", viewModel::closeDetail, iconSize = 20.dp)
                BasicText("Detalle de producto", style = typography.subtitle.copy(color = colors.textPrimary))
            }
            Spacer(Modifier.height(spacing.sm))
            // The notice is passed through unchanged, including when it is null, so
            // GaldavikAnimatedMessage decides how a missing message appears.
            GaldavikAnimatedMessage(notice, tone = GaldavikTone.Success, topSpacing = 0.dp)
            Spacer(Modifier.height(spacing.md))
        }
        item {
            // contentKey is the state's class, so the fade runs only when the kind of state
            // changes, for example Loading to Ready. A Ready state replaced by another Ready state
            // keeps the same key and updates in place without a cross-fade.
            AnimatedContent(
                state,
                transitionSpec = { fadeIn(GaldavikMotion.fade(280)) togetherWith fadeOut(GaldavikMotion.fade(150)) },
                contentKey = { it::class },
                label = "Galdavik product detail state",
            ) { current ->
                when (current) {
                    // Closed renders only a 1 dp spacer, so nothing visible shows in the body.
                    ProductDetailState.Closed -> Spacer(Modifier.height(1.dp))
                    ProductDetailState.Loading -> DetailSkeleton()
                    is ProductDetailState.Error -> Column {
                        // The offline icon is chosen only for ProductFailureReason.Connection, and
                        // every other reason gets the generic error icon. The text comes from the
                        // reason's userMessage.
                        GaldavikStateBlock(
                            if (current.reason == ProductFailureReason.Connection) GaldavikIcons.offline else GaldavikIcons.error,
                            "No pudimos abrir el producto",
                            current.reason.userMessage(),
                            tone = GaldavikTone.Warning,
                        )
                        GaldavikSecondaryButton("Volver al listado", viewModel::closeDetail, Modifier.fillMaxWidth())
                    }
                    is ProductDetailState.Ready -> ProductDetailContent(current.product, viewModel, onEdit)
                }
            }
        }
    }
}

@Composable
private fun ProductDetailContent(detail: ProductDetail, viewModel: ProductViewModel, onEdit: (ProductDetail) -> Unit) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    Column {
        var index = 0
        // The index starts at 0 and each row takes the next value, giving each staggeredEntrance
        // call its order. The 210 dp height matches the first block in DetailSkeleton.
        ProductPicture(detail.publicId, detail.image, ProductImageVariant.DETAIL, viewModel, Modifier.fillMaxWidth().height(210.dp).staggeredEntrance(index++))
        Spacer(Modifier.height(spacing.lg))
        BasicText(detail.name, style = typography.title.copy(color = colors.textPrimary), modifier = Modifier.staggeredEntrance(index++))
        Spacer(Modifier.height(spacing.xxs))
        BasicText("SKU ${detail.code}", style = typography.body.copy(color = colors.textSecondary), modifier = Modifier.staggeredEntrance(index++))
        Spacer(Modifier.height(spacing.md))
        Row(Modifier.staggeredEntrance(index++), horizontalArrangement = Arrangement.spacedBy(spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            BasicText(priceText(detail.price), style = typography.subtitle.copy(color = colors.primary))
            AvailabilityBadge(detail.availability)
        }
        Spacer(Modifier.height(spacing.lg))
        // The lambda passes the same detail this screen is showing, so the editor receives the
        // loaded product.
        GaldavikPrimaryButton("Editar producto", { onEdit(detail) }, Modifier.fillMaxWidth().staggeredEntrance(index++), leadingIcon = GaldavikIcons.edit)
        Spacer(Modifier.height(spacing.lg))
        DetailField("Categoría", detail.category.name, index++)
        // Brand, description and barcode are skipped when null or blank, and a skipped field does
        // not use an index. With no brand or description, Unidad gets index 6 instead of 8.
        detail.brand?.takeIf { it.isNotBlank() }?.let {
            DetailField("Marca", it, index++)
        }
        detail.description?.takeIf { it.isNotBlank() }?.let {
            DetailField("Descripción", it, index++)
        }
        DetailField("Unidad", detail.unit.unitText(), index++)
        DetailField("Existencias en sede", detail.stock.numberText(), index++)
        DetailField("Stock mínimo", detail.minimumStock.numberText(), index++)
        detail.barcode?.takeIf { it.isNotBlank() }?.let {
            // The barcode is the last row, so it reads the index without incrementing it.
            DetailField("Código de barras", it, index)
        }
    }
}

@Composable
private fun DetailField(label: String, value: String, index: Int) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    Column(Modifier.fillMaxWidth().staggeredEntrance(index)) {
        Column(Modifier.fillMaxWidth().padding(vertical = spacing.sm)) {
            BasicText(label, style = typography.bodySmall.copy(color = colors.textSecondary))
            Spacer(Modifier.height(spacing.xxs))
            BasicText(value, style = typography.body.copy(color = colors.textPrimary))
        }
        // The divider is a 1 dp spacer filled with the border color at 70% alpha, drawn under
        // every field, including the last.
        Spacer(Modifier.fillMaxWidth().height(1.dp).background(colors.border.copy(alpha = 0.7f)))
    }
}

@Composable
private fun DetailSkeleton() {
    val spacing = GaldavikDesignSystem.spacing
    Column(Modifier.fillMaxWidth()) {
        SkeletonBlock(Modifier.fillMaxWidth().height(210.dp), RoundedCornerShape(12.dp))
        Spacer(Modifier.height(spacing.lg))
        SkeletonBlock(Modifier.fillMaxWidth(.7f).height(22.dp))
        Spacer(Modifier.height(spacing.sm))
        SkeletonBlock(Modifier.fillMaxWidth(.35f).height(14.dp))
        Spacer(Modifier.height(spacing.md))
        SkeletonBlock(Modifier.fillMaxWidth(.5f).height(18.dp))
        Spacer(Modifier.height(spacing.lg))
        SkeletonBlock(Modifier.fillMaxWidth().height(52.dp), GaldavikDesignSystem.shapes.control)
        Spacer(Modifier.height(spacing.lg))
        // It always draws four pairs, however many fields the loaded product will actually show.
        repeat(4) {
            SkeletonBlock(Modifier.fillMaxWidth(.3f).height(11.dp))
            Spacer(Modifier.height(8.dp))
            SkeletonBlock(Modifier.fillMaxWidth(.6f).height(15.dp))
            Spacer(Modifier.height(spacing.lg))
        }
    }
}
