/*
 * Feedback UI built on GaldavikDesignSystem: an inline tinted message, an animated version of it,
 * a centered state placeholder and a modal dialog with a scrim. A tone feeds two lookups,
 * toneColor for the accent color and icon for the glyph, so each tone's color and icon come from
 * one place. GaldavikAnimatedMessage wraps GaldavikMessage and shows or hides it as its text turns
 * non-null or null. GaldavikDialog drives two AnimatedVisibility layers from the same visible
 * flag: a dimming scrim that reports taps and a card stacked above it.
 */
package com.galdavik.manager.core.designsystem.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion

@Composable
private fun toneColor(tone: GaldavikTone): Color {
    val colors = GaldavikDesignSystem.colors
    return when (tone) {
        GaldavikTone.Info -> colors.primary
        GaldavikTone.Success -> colors.accent
        GaldavikTone.Error -> colors.error
        GaldavikTone.Warning -> colors.warning
    }
}

/**
 * Warning reuses the error glyph, so Warning and Error differ only by the color from toneColor.
 */
private fun icon(tone: GaldavikTone) = when (tone) {
    GaldavikTone.Info -> GaldavikIcons.info
    GaldavikTone.Success -> GaldavikIcons.success
    GaldavikTone.Error -> GaldavikIcons.error
    GaldavikTone.Warning -> GaldavikIcons.error
}

/** Inline feedback message: tinted surface, icon, text. */
@Composable
fun GaldavikMessage(
    text: String,
    modifier: Modifier = Modifier,
    tone: GaldavikTone = GaldavikTone.Info,
) {
    val colors = GaldavikDesignSystem.colors
    val color = toneColor(tone)
    // Clip comes before background so the 9% tint follows the control shape. Padding comes after
    // background so the tint also covers the inset. The polite live region lets accessibility
    // services announce a changed message without interrupting speech.
    Row(
        modifier
            .fillMaxWidth()
            .clip(GaldavikDesignSystem.shapes.control)
            .background(color.copy(alpha = 0.09f))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GaldavikIcon(icon(tone), color, size = 20.dp)
        Spacer(Modifier.width(10.dp))
        BasicText(
            text = text,
            style = GaldavikDesignSystem.typography.bodySmall.copy(
                color = colors.textPrimary,
            ),
        )
    }
}

@Composable
fun GaldavikAnimatedMessage(
    text: String?,
    modifier: Modifier = Modifier,
    tone: GaldavikTone = GaldavikTone.Info,
    topSpacing: Dp = 0.dp,
) {
    // Content is drawn from lastText rather than text, because text is null whenever the exit
    // animation is running.
    val lastText = rememberLastNonNull(text)

    // The slide offset is a third of the content height, taken upward: a 60px message enters from
    // 20px above. The exit fade uses the Micro duration, while shrink and slide use the smooth
    // spec.
    AnimatedVisibility(
        visible = text != null,
        modifier = modifier,
        enter = fadeIn(GaldavikMotion.fade()) +
                expandVertically(GaldavikMotion.smooth()) +
                slideInVertically(GaldavikMotion.smooth()) { -it / 3 },
        exit = fadeOut(GaldavikMotion.fade(durationMillis = GaldavikMotion.Micro)) +
                shrinkVertically(GaldavikMotion.smooth()) +
                slideOutVertically(GaldavikMotion.smooth()) { -it / 3 },
    ) {
        // topSpacing sits inside the animated content, so the gap opens and collapses with the
        // message instead of staying when it is hidden.
        Box(Modifier.padding(top = topSpacing)) {
            // If lastText is also null, an empty string is passed so GaldavikMessage still gets a
            // non-null value.
            GaldavikMessage(
                text = lastText ?: "",
                tone = tone,
            )
        }
    }
}

/** Centered placeholder for error / info states. */
@Composable
fun GaldavikStateBlock(
    icon: ImageVector,
    title: String,
    detail: String? = null,
    modifier: Modifier = Modifier,
    tone: GaldavikTone = GaldavikTone.Info,
    action: (@Composable () -> Unit)? = null,
) {
    val colors = GaldavikDesignSystem.colors
    val color = toneColor(tone)
    Column(
        modifier.fillMaxWidth().padding(vertical = GaldavikDesignSystem.spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GaldavikDesignSystem.spacing.xs),
    ) {
        // A 72dp circle around a 32dp icon leaves a 20dp tinted ring on each side.
        Box(
            Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            GaldavikIcon(icon, color, size = 32.dp)
        }
        // The Column's spacedBy also applies around this Spacer, so the gap from circle to title
        // is xs + xs + xs, three times xs.
        Spacer(Modifier.height(GaldavikDesignSystem.spacing.xs))
        BasicText(
            text = title,
            style = GaldavikDesignSystem.typography.subtitle.copy(
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
            ),
        )
        // When detail is null, no child is added and no extra spacedBy gap appears.
        if (detail != null) {
            BasicText(
                text = detail,
                style = GaldavikDesignSystem.typography.body.copy(
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                ),
            )
        }
        // The gap before the action is xs + sm + xs: the spacedBy gaps on both sides of the Spacer
        // plus its own height.
        action?.let {
            Spacer(Modifier.height(GaldavikDesignSystem.spacing.sm))
            it()
        }
    }
}

/** Themed dialog: a dimmed scrim that dismisses on tap, and a content card on top. */
@Composable
fun GaldavikDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val spacing = GaldavikDesignSystem.spacing
    Box(
        modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The scrim fades in over GaldavikMotion.Major and out over a fixed 200ms, separate from
        // the card's timing.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(GaldavikMotion.fade(durationMillis = GaldavikMotion.Major)),
            exit = fadeOut(GaldavikMotion.fade(durationMillis = 200)),
        ) {
            // A tap anywhere on the scrim calls onDismissRequest. Hiding the dialog is left to the
            // caller, who sets visible to false.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.38f))
                    .pointerInput(Unit) { detectTapGestures { onDismissRequest() } },
            )
        }
        // The card is declared after the scrim, so it is drawn on top and gets touches first. It
        // grows in from 90% scale with the bouncy spec and shrinks only to 96% on exit.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(GaldavikMotion.fade()) +
                    scaleIn(animationSpec = GaldavikMotion.bouncy(), initialScale = 0.90f),
            exit = fadeOut(GaldavikMotion.fade(durationMillis = GaldavikMotion.Micro)) +
                    scaleOut(animationSpec = GaldavikMotion.smooth(), targetScale = 0.96f),
        ) {
            // The first lg padding is the card's margin from the screen edges and the second is
            // its content inset. The tap detector between them consumes taps on the card, so they
            // don't reach the scrim and dismiss the dialog.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(spacing.lg)
                    .clip(GaldavikDesignSystem.shapes.card)
                    .background(colors.surface)
                    .pointerInput(Unit) {
                        detectTapGestures { /* swallow taps */ }
                    }
                    .padding(spacing.lg),
                content = content,
            )
        }
    }
}
