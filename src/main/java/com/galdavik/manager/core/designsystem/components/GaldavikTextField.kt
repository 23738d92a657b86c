/*
 * Draws a labelled text input whose outline, label and icon colors, border width and focus halo
 * animate toward targets picked from the enabled, error and focus state. Focus is read from an
 * interaction source that the inner BasicTextField also receives, so every derived value follows
 * that field's own focus. When the error flag turns on, or the message changes while it is on, the
 * field gives a reject haptic and shakes sideways. Supporting text fades and expands in below the
 * box, and its last non-null value stays on screen while it collapses.
 */
package com.galdavik.manager.core.designsystem.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion

/**
 * The caller owns the text: value is shown as given, and edits only reach the screen if
 * onValueChange feeds them back; leadingContent and trailingContent receive the animated icon
 * color.
 */
@Composable
fun GaldavikTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    supportingText: String? = null,
    isError: Boolean = false,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    fieldModifier: Modifier = Modifier,
    leadingContent: (@Composable (Color) -> Unit)? = null,
    trailingContent: (@Composable (Color) -> Unit)? = null,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val spacing = GaldavikDesignSystem.spacing
    val shape = GaldavikDesignSystem.shapes.control
    // Remembered so the same source survives recomposition; a fresh one on each pass would be a
    // different source from the one the field reported focus to.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val haptic = LocalHapticFeedback.current

    // Branch order sets priority: disabled beats error, and error beats focus, so a disabled field
    // in error still gets the plain border color.
    val accent = when {
        !enabled -> colors.border
        isError -> colors.error
        focused -> colors.primary
        else -> colors.border
    }
    val borderColor by animateColorAsState(accent, GaldavikMotion.fade(GaldavikMotion.Micro), label = "Galdavik field outline")
    // Width ignores enabled, so a disabled field that has the error flag still gets the 2 dp
    // border.
    val borderWidth by animateDpAsState(
        targetValue = if (focused || isError) 2.dp else 1.5.dp,
        animationSpec = GaldavikMotion.snappy(),
        label = "Galdavik field border"
    )
    // The halo only appears while focused and enabled; 0.12 is its peak alpha, and it fades back
    // to 0 otherwise.
    val haloAlpha by animateFloatAsState(
        targetValue = if (focused && enabled) 0.12f else 0f,
        animationSpec = GaldavikMotion.fade(),
        label = "Galdavik field halo"
    )
    val labelColor by animateColorAsState(
        when {
            !enabled -> colors.disabledContent
            isError -> colors.error
            focused -> colors.primary
            else -> colors.textPrimary
        },
        GaldavikMotion.fade(GaldavikMotion.Micro),
        label = "Galdavik field label"
    )
    // Unlike the label, this ignores enabled, so icons of a disabled field in error still take the
    // error color.
    val iconColor by animateColorAsState(
        when {
            isError -> colors.error
            focused -> colors.primary
            else -> colors.textSecondary
        },
        GaldavikMotion.fade(GaldavikMotion.Micro),
        label = "Galdavik field icon"
    )
    // Holds the horizontal offset in dp; it is read inside graphicsLayer, so the shake moves the
    // drawn layer without changing layout.
    val shake = remember { Animatable(0f) }
    // Keyed on both values, so a new message while already in error shakes again; clearing the
    // error only snaps back to 0.
    LaunchedEffect(isError, supportingText) {
        // A shake cut short by a change of flag or message would leave the field shifted.
        shake.snapTo(0f)
        // When GaldavikMotion.enabled() is false there is no haptic and no shake, and the offset
        // stays at 0.
        if (isError && GaldavikMotion.enabled()) {
            haptic.performHapticFeedback(HapticFeedbackType.Reject)
            // Each animateTo suspends until it ends, so the five 55 ms steps run in order, about
            // 275 ms in all: -9, 8, -6, 4 dp, then settle at 0.
            listOf(-9f, 8f, -6f, 4f, 0f).forEach { shake.animateTo(it, tween(55)) }
        }
    }
    // Keeps the last message visible while the supporting text animates out
    val lastSupportingText = rememberLastNonNull(supportingText)

    Column(modifier) {
        BasicText(label, style = typography.label.copy(color = labelColor))
        Spacer(Modifier.height(spacing.xs))
        Box(
            Modifier.graphicsLayer { translationX = shake.value.dp.toPx() }.drawBehind {
                // Skips drawing while the fade-out leaves the halo practically invisible.
                if (haloAlpha > 0.001f) {
                    // The rectangle grows 2 dp on every side and the 4 dp stroke is centred on
                    // that edge, so the ring covers the band from the box edge to 4 dp outside it;
                    // adding growth to the 16 dp radius keeps the corners concentric.
                    val growth = 2.dp.toPx()
                    drawRoundRect(
                        color = (if (isError) colors.error else colors.primary).copy(alpha = haloAlpha),
                        topLeft = Offset(-growth, -growth),
                        size = Size(size.width + growth * 2, size.height + growth * 2),
                        cornerRadius = CornerRadius(16.dp.toPx() + growth),
                        style = Stroke(width = 4.dp.toPx())
                    )
                }
            }
        ) {
            // Modifier order matters: clip comes before background so the fill follows the shape,
            // the border is drawn over it, and padding comes last so it insets the text inside the
            // border.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = fieldModifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp)
                    .clip(shape)
                    .background(if (enabled) colors.surface else colors.surfaceSubtle)
                    .border(borderWidth, borderColor, shape)
                    .semantics {
                        // The label doubles as the accessibility description; in error the message
                        // is announced, or a fixed fallback string when there is none.
                        contentDescription = label
                        if (isError) error(supportingText ?: "Campo inválido")
                    }
                    .padding(horizontal = spacing.md, vertical = spacing.xxs),
                textStyle = typography.body.copy(color = if (enabled) colors.textPrimary else colors.disabledContent),
                enabled = enabled,
                singleLine = singleLine,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { inner ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A spacer separates the leading content from the text only when that
                        // content exists.
                        leadingContent?.let { it(iconColor); Spacer(Modifier.width(spacing.sm)) }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                            // Checks the raw value, not the transformed text, and draws the
                            // placeholder under the inner field so the cursor still shows over it.
                            if (value.isEmpty() && placeholder.isNotEmpty()) {
                                BasicText(placeholder, style = typography.body.copy(color = colors.textSecondary.copy(alpha = .75f)))
                            }
                            inner()
                        }
                        // Trailing content gets no spacer, so it sits right against the text area.
                        trailingContent?.invoke(iconColor)
                    }
                }
            )
        }
        // Visibility follows supportingText, but the text shown is the remembered one, so during
        // the exit the old message stays visible instead of turning empty.
        AnimatedVisibility(
            visible = supportingText != null,
            enter = fadeIn(GaldavikMotion.fade()) + expandVertically(GaldavikMotion.smooth()),
            exit = fadeOut(GaldavikMotion.fade(GaldavikMotion.Micro)) + shrinkVertically(GaldavikMotion.smooth())
        ) {
            BasicText(
                lastSupportingText.orEmpty(),
                Modifier.padding(top = spacing.xs),
                typography.bodySmall.copy(color = if (isError) colors.error else colors.textSecondary)
            )
        }
    }
}
