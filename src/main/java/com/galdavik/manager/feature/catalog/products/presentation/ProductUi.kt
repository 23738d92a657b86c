/*
 * Turns product data into catalog screen UI: a picture that loads through the view model and
 * crossfades between shimmer, bitmap and placeholder icon, an animated availability badge, and
 * functions that render failure reasons, prices, quantities and unit codes as Spanish text. The
 * picture's load state is keyed on product id, descriptor and variant, so a change to any of them
 * restarts the load. The text helpers hold no state.
 */
package com.galdavik.manager.feature.catalog.products.presentation

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.shimmer
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.feature.catalog.products.data.repository.ProductFailureReason
import com.galdavik.manager.feature.catalog.products.domain.model.ProductAvailability
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImage
import com.galdavik.manager.feature.catalog.products.domain.model.ProductImageVariant

import java.math.BigDecimal

@Composable
internal fun ProductPicture(
    productId: String,
    descriptor: ProductImage?,
    variant: ProductImageVariant,
    viewModel: ProductViewModel,
    modifier: Modifier,
) {
    val colors = GaldavikDesignSystem.colors
    val shape = RoundedCornerShape(12.dp)
    // Set once the load ends, so a failed or undecodable image falls back to the placeholder icon.
    var finished by remember(productId, descriptor, variant) { mutableStateOf(false) }
    // Restarts with the same three keys as finished, so both reset together. With a null
    // descriptor the value stays null and finished turns true at once, so the icon shows without
    // any shimmer.
    val bitmap by produceState<ImageBitmap?>(null, productId, descriptor, variant) {
        // Runs inside the produceState coroutine. Whatever the view model returns becomes the
        // bitmap, so a null result leaves the icon in place once finished is set.
        value = descriptor?.let { viewModel.image(productId, it, variant) }
        finished = true
    }
    // An image is expected and its load has not ended yet
    val loading = descriptor != null && bitmap == null && !finished
    Box(
        modifier
            .clip(shape)
            .background(colors.surfaceSubtle)
            .border(1.dp, colors.border, shape),
        contentAlignment = Alignment.Center,
    ) {
        // Only the bitmap is the crossfade target. The switch from shimmer to icon after a failed
        // load keeps the target at null, so it redraws in place without a fade; only the arrival
        // of a bitmap animates.
        Crossfade(
            targetState = bitmap,
            animationSpec = GaldavikMotion.fade(280),
            label = "Galdavik product image",
        ) { loaded ->
            when {
                loaded != null -> Image(
                    bitmap = loaded,
                    contentDescription = "Imagen del producto",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Shimmer only while loading holds, so a missing descriptor never shimmers.
                loading -> Box(Modifier.fillMaxSize().shimmer())
                else -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    GaldavikIcon(
                        GaldavikIcons.image,
                        colors.textSecondary.copy(alpha = .45f),
                        size = 30.dp,
                    )
                }
            }
        }
    }
}

/**
 * Every value other than AVAILABLE gets the disabled look and the "No disponible" text.
 */
@Composable
internal fun AvailabilityBadge(availability: ProductAvailability) {
    val colors = GaldavikDesignSystem.colors
    val available = availability == ProductAvailability.AVAILABLE
    // Fill and text colours animate when availability changes.
    val fill by animateColorAsState(
        if (available) colors.primary.copy(alpha = .09f) else colors.disabledFill,
        GaldavikMotion.fade(),
        label = "Galdavik badge fill",
    )
    val content by animateColorAsState(
        if (available) colors.primary else colors.textSecondary,
        GaldavikMotion.fade(),
        label = "Galdavik badge content",
    )
    Row(
        Modifier.clip(CircleShape).background(fill).padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot colour is not animated, so it switches at once while the fill and text fade.
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(if (available) colors.accent else colors.disabledContent),
        )
        Spacer(Modifier.width(6.dp))
        BasicText(
            availabilityText(availability),
            style = GaldavikDesignSystem.typography.bodySmall.copy(color = content),
        )
    }
}

/**
 * The when is an expression, so it must be exhaustive: a new failure reason cannot compile until
 * it gets a message here. A null reason shares the generic message with InvalidResponse.
 */
internal fun ProductFailureReason?.userMessage(): String = when (this) {
    ProductFailureReason.SessionLost -> "Tu sesión expiró. Ingresa nuevamente."
    ProductFailureReason.Forbidden -> "Productos no está disponible para esta sede."
    ProductFailureReason.CsrfInvalid ->
        "No se pudo verificar la solicitud. Inténtalo nuevamente."
    ProductFailureReason.NotFound -> "El producto ya no está disponible."
    ProductFailureReason.Conflict -> "El producto no está disponible en este momento."
    ProductFailureReason.InvalidRequest ->
        "No se pudo completar la solicitud. Inténtalo nuevamente."
    ProductFailureReason.ImageTooLarge -> "La imagen debe pesar 5 MiB o menos."
    ProductFailureReason.UnsupportedImage -> "Elige una imagen PNG, JPEG o WebP."
    ProductFailureReason.Storage -> "No se pudo cargar la imagen."
    ProductFailureReason.CreateOutcomeUnknown ->
        "Revisa el listado antes de intentar crear de nuevo."
    ProductFailureReason.Unavailable ->
        "Productos no está disponible temporalmente."
    ProductFailureReason.Connection ->
        "Revisa tu conexión e inténtalo nuevamente."
    ProductFailureReason.InvalidResponse, null ->
        "No se pudieron cargar los productos. Inténtalo nuevamente."
}

internal fun availabilityText(value: ProductAvailability) =
    if (value == ProductAvailability.AVAILABLE) "Disponible" else "No disponible"

/**
 * The scale is the larger of 2 and the scale without trailing zeros, so the value is never
 * rounded. 12.5 becomes "S/ 12.50", 3.125 stays "S/ 3.125", and 100 strips to 1E+2 with scale -2,
 * which is raised to 2, giving "S/ 100.00".
 */
internal fun priceText(value: BigDecimal) =
    "S/ " + value.setScale(value.stripTrailingZeros().scale().coerceAtLeast(2)).toPlainString()

/**
 * toPlainString avoids exponent form after stripping, so 2.500 gives "2.5" and 100 gives "100"
 * rather than "1E+2".
 */
internal fun BigDecimal.numberText() = stripTrailingZeros().toPlainString()

/**
 * Unknown unit codes are returned unchanged rather than failing.
 */
internal fun String.unitText() = when (this) {
    "UNIT" -> "Unidad"
    "KILOGRAM" -> "Kilogramo"
    "LITER" -> "Litro"
    "METER" -> "Metro"
    else -> this
}
