/*
 * Builds a clickable Compose modifier that replaces the ripple with its own feedback. One
 * remembered interaction source feeds both hoverable and clickable, and the pressed, hovered and
 * focused states collected from it drive three float animations. The scale is applied through a
 * graphics layer, while the wash and ring are painted over the content after it draws, filling or
 * stroking the given shape's outline.
 */
package com.galdavik.manager.core.designsystem.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion

/**
 * Shared Galdavik interaction modifier:
 * subtle scale on press (rebounds with [GaldavikMotion.bouncy], snaps in
 * with [GaldavikMotion.snappy]), a press flood alongside hover wash, a keyboard-focus ring,
 * optional haptic, and a11y semantics — drawn as an overlay over the content,
 * without a ripple indication.
 */
@Composable
fun Modifier.galdavikClickable(
    shape: Shape = RectangleShape,
    enabled: Boolean = true,
    role: Role = Role.Button,
    onClickLabel: String? = null,
    pressedScale: Float = GaldavikMotion.PressedScale,
    highlight: Color = GaldavikDesignSystem.colors.primary,
    /** Wash weight under the finger. */
    pressedAlpha: Float = 0.10f,
    hoverAlpha: Float = 0.06f,
    haptic: HapticFeedbackType? = null,
    onClick: () -> Unit,
): Modifier {
    val colors = GaldavikDesignSystem.colors
    // The same source goes to hoverable and clickable, so hover, press and focus all land in one
    // stream. Remembering it keeps those states across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val haptics = LocalHapticFeedback.current

    // When disabled, the target stays 1f even while pressed. The spec depends on pressed alone:
    // snappy on the way down, bouncy on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressedScale else 1f,
        animationSpec = if (pressed) GaldavikMotion.snappy() else GaldavikMotion.bouncy(),
        label = "Galdavik press scale",
    )
    // Press outranks hover. With the defaults, a hovered press targets 0.10, then eases back to
    // 0.06 on release if the pointer still hovers.
    val wash by animateFloatAsState(
        targetValue = when {
            !enabled -> 0f
            pressed -> pressedAlpha
            hovered -> hoverAlpha
            else -> 0f
        },
        // Quick fade in while pressed, slower fade out on release.
        animationSpec = GaldavikMotion.fade(if (pressed) 70 else 220),
        label = "Galdavik press wash",
    )
    // The ring fades fully in (1f) only while focused and enabled.
    val ring by animateFloatAsState(
        targetValue = if (focused && enabled) 1f else 0f,
        animationSpec = GaldavikMotion.fade(GaldavikMotion.Micro),
        label = "Galdavik focus ring",
    )

    return this
        .hoverable(interactionSource = interaction, enabled = enabled)
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
        ) {
            // Haptic feedback fires before onClick, and a null type skips it.
            haptic?.let(haptics::performHapticFeedback)
            onClick()
        }
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .drawWithContent {
            drawContent()
            // Building the outline is skipped when both animated values sit near zero, as in the
            // idle state.
            if (wash > 0.001f || ring > 0.001f) {
                val outline = shape.createOutline(size, layoutDirection, this)
                if (wash > 0.001f) {
                    // The wash fills with the caller's highlight color, scaled by the animated
                    // alpha.
                    drawOutline(outline = outline, color = highlight, alpha = wash)
                }
                // Drawn after the wash, so the stroke sits on top. It always uses the theme
                // primary color, at most 0.65 alpha, with 2.dp converted to pixels at draw time.
                if (ring > 0.001f) {
                    drawOutline(
                        outline = outline,
                        color = colors.primary,
                        alpha = ring * 0.65f,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }
        }
}
