/*
 * Draws the loading indicators: a rotating arc spinner, a shimmer modifier for placeholder
 * surfaces, and a skeleton block that clips that shimmer to a shape. Each one reads
 * GaldavikMotion.enabled() and uses infinite transitions for its animated values. When motion is
 * off, each falls back to a still drawing: a fixed arc or a plain track fill.
 */
package com.galdavik.manager.core.designsystem.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion

@Composable
fun GaldavikSpinner(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    strokeWidth: Dp = 2.dp,
) {
    // The transition below runs whether or not motion is enabled. Only the drawing step chooses
    // between its animated values and the fixed fallback.
    val motionEnabled = GaldavikMotion.enabled()
    val transition = rememberInfiniteTransition(label = "Galdavik spinner")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 950, easing = LinearEasing)),
        label = "Galdavik spinner rotation",
    )
    // The sweep goes from 70 to 250 degrees and back, 750 ms each way, while the rotation loops
    // every 950 ms. So the arc grows and shrinks on a different cycle from its turning.
    val sweep by transition.animateFloat(
        initialValue = 70f,
        targetValue = 250f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 750, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "Galdavik spinner sweep",
    )

    Canvas(modifier = modifier.size(size)) {
        // A stroke is centred on its path, so the arc box is inset by half the stroke on each side
        // to keep the whole line inside the canvas. For example, an 18dp canvas with a 2dp stroke
        // gives a 16dp box at a 1dp offset.
        val stroke = strokeWidth.toPx()
        // Static arc when motion is disabled
        val startAngle = if (motionEnabled) rotation else -90f
        val sweepAngle = if (motionEnabled) sweep else 270f
        drawArc(
            color = color,
            startAngle = startAngle,
            sweepAngle = sweepAngle,
            useCenter = false,
            topLeft = Offset(stroke / 2f, stroke / 2f),
            size = Size(this.size.width - stroke, this.size.height - stroke),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

@Composable
fun Modifier.shimmer(): Modifier {
    val track = GaldavikDesignSystem.colors.track
    return if (!GaldavikMotion.enabled()) {
        drawWithCache {
            onDrawBehind {
                drawRect(track)
            }
        }
    } else {
        val transition = rememberInfiniteTransition(label = "Galdavik shimmer")
        // The band is 0.8 widths wide and starts at phase times the width. At -0.8 it ends at the
        // left edge, and at 1.0 it starts at the right edge. From 1.0 to 1.6 nothing is visible,
        // which gives a pause before the next pass. For example, with a width of 100px and phase
        // 0.5, the gradient spans 50 to 130px.
        val phase by transition.animateFloat(
            initialValue = -0.8f,
            targetValue = 1.6f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 1_400, easing = LinearEasing)),
            label = "Galdavik shimmer phase",
        )
        drawWithCache {
            onDrawBehind {
                drawRect(track)
                // The gradient has clamped, transparent ends, so the rectangle shows only the
                // band. The track drawn first stays visible everywhere else.
                val start = size.width * phase
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.70f),
                            Color.Transparent,
                        ),
                        startX = start,
                        endX = start + size.width * 0.8f,
                    ),
                )
            }
        }
    }
}

@Composable
fun SkeletonBlock(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
) {
    // Clip comes before shimmer so that the shimmer's rectangles are cut to the shape. In the
    // reverse order they would draw with square corners.
    Box(modifier.clip(shape).shimmer())
}
