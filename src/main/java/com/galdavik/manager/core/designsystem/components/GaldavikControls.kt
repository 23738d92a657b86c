/*
 * Provides three Compose controls that share the theme tokens and the galdavikClickable modifier:
 * a round icon button, a selectable chip and a segmented control. The chip and the segments
 * animate their colors toward targets chosen by the selected flag. The segmented control records
 * where each segment lands at layout time in a state map. It then slides one indicator, drawn
 * behind the row, to the selected segment's recorded bounds. Callers own the selection state, and
 * the controls only report taps through their callbacks.
 */
package com.galdavik.manager.core.designsystem.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The touch target is always 48dp, whatever iconSize is, so a small glyph still gets a full-size
 * press area and a circular press shape.
 */
@Composable
public fun GaldavikIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = GaldavikDesignSystem.colors.textPrimary,
    enabled: Boolean = true,
    iconSize: Dp = 22.dp,
    iconContent: (@Composable () -> Unit)? = null,
) {
    Box(
        modifier = modifier
            .size(48.dp)
            .galdavikClickable(
                enabled = enabled,
                onClick = onClick,
                shape = CircleShape,
                pressedScale = 0.88f,
                pressedAlpha = 0.12f,
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // A non-null iconContent replaces the default glyph completely, so icon, tint and iconSize
        // are then ignored.
        iconContent?.invoke() ?: GaldavikIcon(icon = icon, tint = tint, size = iconSize)
    }
}

/**
 * Every color in the chip is derived from selected, so flipping that flag cross-fades the fill,
 * outline and text together.
 */
@Composable
public fun GaldavikChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = GaldavikDesignSystem.colors
    val shapes = GaldavikDesignSystem.shapes
    val background by animateColorAsState(
        targetValue = if (selected) colors.primary else colors.surfaceSubtle,
        animationSpec = GaldavikMotion.fade(),
        label = "Galdavik chip fill",
    )
    val border by animateColorAsState(
        targetValue = if (selected) colors.primary else colors.border,
        animationSpec = GaldavikMotion.fade(),
        label = "Galdavik chip outline",
    )
    val content by animateColorAsState(
        targetValue = if (selected) colors.onPrimary else colors.textSecondary,
        animationSpec = GaldavikMotion.fade(),
        label = "Galdavik chip text",
    )
    // The highlight contrasts with the current fill: white over the primary fill when selected,
    // primary over the subtle fill otherwise. Padding comes last, so it sits inside the border and
    // background, and heightIn keeps the chip at least 44dp tall.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .galdavikClickable(
                onClick = onClick,
                shape = shapes.pill,
                highlight = if (selected) Color.White else colors.primary,
                haptic = HapticFeedbackType.SegmentTick,
            )
            .clip(shapes.pill)
            .background(background)
            .border(1.dp, border, shapes.pill)
            .semantics { this.selected = selected }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check icon and its spacer share one Row, so they appear and disappear as a unit. The
        // horizontal expand and shrink change the chip's width, which lets the label slide over
        // instead of jumping.
        AnimatedVisibility(
            visible = selected,
            enter = fadeIn(GaldavikMotion.fade()) + expandHorizontally(GaldavikMotion.snappy()),
            exit = fadeOut(GaldavikMotion.fade(GaldavikMotion.Micro)) + shrinkHorizontally(GaldavikMotion.snappy()),
        ) {
            Row {
                GaldavikIcon(icon = GaldavikIcons.check, tint = content, size = 16.dp)
                Spacer(Modifier.width(6.dp))
            }
        }
        BasicText(
            text = label,
            style = GaldavikDesignSystem.typography.bodySmall.copy(
                color = content,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * If selectedIndex has no measured segment, for example because it is out of range, no indicator
 * appears before the first placement. After the first placement, the indicator stays where it last
 * was.
 */
@Composable
public fun GaldavikSegmentedControl(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = GaldavikDesignSystem.colors
    val shape = GaldavikDesignSystem.shapes.pill
    val density = LocalDensity.current
    // Bounds are stored in pixels as (x, width) and keyed by segment index. Keying remember on
    // options.size discards the entries when the number of options changes.
    val segmentBounds = remember(options.size) { mutableStateMapOf<Int, Pair<Float, Float>>() }
    // This value is null until the selected segment has been placed once. For example, with
    // segments 80px and 100px wide, selecting index 1 gives the target (80f, 100f).
    val target = segmentBounds[selectedIndex]
    // Offset and width are animated in pixels. They are converted back only when drawn, by
    // rounding for the offset and through density for the width.
    val indicatorOffset = remember { Animatable(0f) }
    val indicatorWidth = remember { Animatable(0f) }
    val indicatorReady = remember { mutableStateOf(false) }

    // Snap to the first measured segment, animate on later selection changes.
    LaunchedEffect(target) {
        // The effect restarts whenever the Pair changes by value, including a relayout that only
        // resizes the selected segment. A restart cancels any animation still in flight.
        if (target == null) return@LaunchedEffect
        // Snapping on the first measurement keeps the indicator from sliding in from x = 0 with
        // zero width.
        if (!indicatorReady.value) {
            indicatorOffset.snapTo(target.first)
            indicatorWidth.snapTo(target.second)
            indicatorReady.value = true
        } else {
            // The two child coroutines run in parallel, so the position and the width settle
            // together.
            launch { indicatorOffset.animateTo(target.first, GaldavikMotion.smooth()) }
            launch { indicatorWidth.animateTo(target.second, GaldavikMotion.smooth()) }
        }
    }

    // The horizontal scroll lets the Row take its full width, so segments keep their natural size.
    // Clip and background come before the scroll and stay fixed while the content scrolls. The
    // padding is inside the scrolled area, so the indicator and the segments share one origin.
    Box(
        modifier = modifier
            .clip(shape)
            .background(colors.track)
            .horizontalScroll(rememberScrollState())
            .padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The indicator is declared before the Row, so it is drawn beneath the labels.
        if (indicatorReady.value) {
            // It matches the 44dp segment height. The shadow is left unclipped and drawn before
            // the clip, so it spreads outside the surface-colored pill.
            Box(
                modifier = Modifier
                    .offset { IntOffset(indicatorOffset.value.roundToInt(), 0) }
                    .width(with(density) { indicatorWidth.value.toDp() })
                    .height(44.dp)
                    .shadow(
                        elevation = 2.dp,
                        shape = shape,
                        clip = false,
                        ambientColor = Color.Black.copy(alpha = 0.1f),
                        spotColor = Color.Black.copy(alpha = 0.14f),
                    )
                    .clip(shape)
                    .background(colors.surface),
            )
        }
        Row {
            options.forEachIndexed { index, option ->
                val selected = index == selectedIndex
                val textColor by animateColorAsState(
                    targetValue = if (selected) colors.primary else colors.textSecondary,
                    animationSpec = GaldavikMotion.fade(),
                    label = "Galdavik segment text",
                )
                // The bounds are recorded before the horizontal padding is applied, so the
                // measured width includes that padding. The indicator therefore covers the whole
                // tappable segment, not just its text.
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .onGloballyPositioned { coordinates ->
                            segmentBounds[index] =
                                coordinates.positionInParent().x to coordinates.size.width.toFloat()
                        }
                        .galdavikClickable(
                            onClick = { onSelect(index) },
                            shape = shape,
                            pressedScale = GaldavikMotion.PressedScaleSubtle,
                            haptic = HapticFeedbackType.SegmentTick,
                        )
                        .semantics { this.selected = selected }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        text = option,
                        style = GaldavikDesignSystem.typography.bodySmall.copy(
                            color = textColor,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
        }
    }
}
