/*
 * Three public buttons hand their arguments to one private renderer and differ only in the
 * ButtonTone they pass. The renderer turns tone, enabled and loading into animated fill, content
 * and shadow values, then lays out an optional spinner, icons and the label. The two flags are
 * read differently: loading keeps the active colors but blocks clicks, while a plain disabled
 * state greys the button out. Color and elevation changes animate, so toggling loading or enabled
 * fades rather than jumps.
 */
package com.galdavik.manager.core.designsystem.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion

/**
 * Filled with colors.primary, drawn with colors.onPrimary content, and lifted by a primary-colored
 * shadow when clickable.
 */
@Composable
fun GaldavikPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
) {
    GaldavikButtonContent(
        tone = ButtonTone.Primary,
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
    )
}

/**
 * The only tone treated as not primary-toned: it uses colors.toneStrong as fill, colors.primary as
 * content, lower highlight alphas and never gets the elevation lift.
 */
@Composable
fun GaldavikSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
) {
    GaldavikButtonContent(
        tone = ButtonTone.Secondary,
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
    )
}

/**
 * Counts as primary-toned in the renderer, so it looks like the primary button except that
 * baseColor becomes colors.error for the fill and both shadow colors.
 */
@Composable
fun GaldavikDestructiveButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
) {
    GaldavikButtonContent(
        tone = ButtonTone.Destructive,
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
    )
}

@Composable
private fun GaldavikButtonContent(
    tone: ButtonTone,
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    leadingIcon: ImageVector?,
    trailingIcon: ImageVector?,
) {
    // Theme values are read on each recomposition, so a theme change also restyles existing
    // buttons.
    val colors = GaldavikDesignSystem.colors
    val shape = GaldavikDesignSystem.shapes.control
    // True for both Primary and Destructive, so every later check against it separates only
    // Secondary.
    val isPrimaryTone = tone != ButtonTone.Secondary
    // Secondary also resolves to colors.primary here, which still tints its shadow colors even
    // though its elevation stays at 0.dp.
    val baseColor = if (tone == ButtonTone.Destructive) colors.error else colors.primary

    // A loading button counts as actionable even when enabled is false. For example, enabled=false
    // with loading=true keeps the baseColor fill instead of disabledFill, yet the clickable still
    // receives enabled && !loading = false.
    val actionable = enabled || loading
    // Both gradient stops use the same when-expression, so the vertical gradient currently paints
    // one flat color per state.
    val topColor by animateColorAsState(
        when {
            !actionable -> colors.disabledFill
            isPrimaryTone -> baseColor
            else -> colors.toneStrong
        },
        animationSpec = GaldavikMotion.fade(GaldavikMotion.Micro),
        label = "Galdavik button top"
    )
    val bottomColor by animateColorAsState(
        when {
            !actionable -> colors.disabledFill
            isPrimaryTone -> baseColor
            else -> colors.toneStrong
        },
        animationSpec = GaldavikMotion.fade(GaldavikMotion.Micro),
        label = "Galdavik button bottom"
    )
    val contentColor by animateColorAsState(
        when {
            !actionable -> colors.disabledContent
            isPrimaryTone -> colors.onPrimary
            else -> colors.primary
        },
        animationSpec = GaldavikMotion.fade(GaldavikMotion.Micro),
        label = "Galdavik button content"
    )
    // Both border colors always target Color.Transparent, so the 1.dp border at the end of the
    // chain paints nothing visible.
    val borderTop by animateColorAsState(
        Color.Transparent,
        animationSpec = GaldavikMotion.fade(GaldavikMotion.Micro),
        label = "Galdavik button sheen"
    )
    val borderBottom by animateColorAsState(
        Color.Transparent,
        animationSpec = GaldavikMotion.fade(GaldavikMotion.Micro),
        label = "Galdavik button outline"
    )
    // Only enabled, non-loading primary-toned buttons are lifted.
    val elevation = animateDpAsState(
        if (enabled && !loading && isPrimaryTone) 10.dp else 0.dp,
        animationSpec = GaldavikMotion.smooth(),
        label = "Galdavik button lift"
    )

    // Order matters here. The shadow comes before clip, so it is drawn outside the clipped shape,
    // while clip precedes background so the gradient follows the control shape. Padding comes
    // last, so it insets only the content, and heightIn keeps the button at least 54.dp tall.
    Box(
        modifier = modifier
            .heightIn(min = 54.dp)
            .galdavikClickable(
                shape = shape,
                enabled = enabled && !loading,
                onClick = onClick,
                haptic = HapticFeedbackType.ContextClick,
                highlight = if (isPrimaryTone) Color.White else colors.primary,
                pressedAlpha = if (isPrimaryTone) 0.16f else 0.09f,
                hoverAlpha = if (isPrimaryTone) 0.08f else 0.05f
            )
            .shadow(
                elevation = elevation.value,
                shape = shape,
                clip = false,
                ambientColor = baseColor.copy(alpha = 0.35f),
                spotColor = baseColor.copy(alpha = 0.60f)
            )
            .clip(shape)
            .background(Brush.verticalGradient(listOf(topColor, bottomColor)))
            .border(
                width = 1.dp,
                brush = if (isPrimaryTone) {
                    // Primary tones fade from borderTop at the top edge to transparent at the
                    // bottom.
                    Brush.verticalGradient(listOf(borderTop, Color.Transparent))
                } else {
                    // Secondary uses one solid border color all the way around.
                    SolidColor(borderBottom)
                },
                shape = shape
            )
            .padding(horizontal = 22.dp, vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        // Animates the row's size as the spinner appears and disappears.
        Row(
            modifier = Modifier.animateContentSize(animationSpec = GaldavikMotion.smooth()),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 10.dp spacer sits inside the animated block, so the gap grows and shrinks with
            // the spinner and no empty space remains when loading ends.
            AnimatedVisibility(
                visible = loading,
                enter = fadeIn(GaldavikMotion.fade()) + expandHorizontally(GaldavikMotion.smooth()),
                exit = fadeOut(GaldavikMotion.fade(GaldavikMotion.Micro)) + shrinkHorizontally(GaldavikMotion.smooth())
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner takes the animated contentColor, so it matches the label in
                    // every state.
                    GaldavikSpinner(contentColor)
                    Spacer(Modifier.width(10.dp))
                }
            }
            // Icons are dropped while loading, which lets the spinner take the leading slot. The
            // spacer follows a leading icon and precedes a trailing one, so an 8.dp gap exists
            // only when that icon is shown.
            if (leadingIcon != null && !loading) {
                GaldavikIcon(leadingIcon, contentColor, size = 20.dp)
                Spacer(Modifier.width(8.dp))
            }
            // The label is always shown, including while loading, and is centered for when it
            // wraps onto more lines.
            BasicText(
                text = text,
                style = GaldavikDesignSystem.typography.button.copy(color = contentColor, textAlign = TextAlign.Center)
            )
            // A trailing icon stays hidden during loading even though the spinner appears only on
            // the leading side.
            if (trailingIcon != null && !loading) {
                Spacer(Modifier.width(8.dp))
                GaldavikIcon(trailingIcon, contentColor, size = 20.dp)
            }
        }
    }
}
