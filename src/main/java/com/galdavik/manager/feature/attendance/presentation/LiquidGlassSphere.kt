/*
 * Draws a decorative glass-like sphere in Compose, with a centred white icon and an optional check
 * badge. A drawing lambda is remembered against the size and colours and painted on a Canvas that
 * fills a Box 1.18 times the sphere size. The icon and badge are stacked over the Canvas. Inside
 * the lambda, layers are painted in a fixed order, so each one covers the ones before it. Only the
 * wisps and inner bubbles are clipped to the circle; the shadow and droplets spill into the Box's
 * extra margin.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem

/**
 * Liquid glass sphere.
 * Layers: ground shadow → radial depth gradient → clipped internal wisps and bubbles →
 * rim → rotated specular highlight → surrounding droplets → icon → optional badge.
 */
@Composable
fun LiquidGlassSphere(
    tone: Color,
    icon: ImageVector,
    size: Dp = 120.dp,
    badge: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = GaldavikDesignSystem.colors
    // When the caller passes the theme's primary colour, the accent colour replaces it for the
    // highlight, droplets and badge. Any other tone is used unchanged, so sphereTone equals tone.
    val sphereTone = if (tone == colors.primary) colors.accent else tone
    val bubbleColor = Color.White

    // The lambda is rebuilt only when size, tone or sphereTone changes. bubbleColor is a constant,
    // so it needs no key.
    val sphereDraw: DrawScope.() -> Unit = remember(size, tone, sphereTone) {
        {
            // px is the sphere's diameter taken from the size parameter. This differs from
            // this.size, which is the larger Canvas.
            val px = size.toPx()
            val cx = this.size.width / 2f
            // The centre is lifted by 3% of the diameter. At 120dp the Canvas is 141.6dp, cy is
            // 67.2dp and s is 60dp, so the shadow spans 128.4dp to 139.2dp and stays inside the
            // Canvas.
            val cy = this.size.height / 2f - px * 0.03f
            // sphere radius
            val s = px / 2f
            // The gradient blends the caller's raw tone with the substituted one. When they are
            // equal, the second stop is just baseTone.
            val baseTone = tone
            val accentTone = sphereTone

            // 0. GROUND SHADOW — soft elliptical drop under the sphere
            drawOval(
                color = baseTone.copy(alpha = 0.18f),
                topLeft = Offset(cx - s * 0.80f, cy + s * 1.02f),
                size = Size(s * 1.60f, s * 0.18f),
            )

            // 1. BASE SHELL — radial gradient: white‑lifted top → accent mid/lower → slightly deeper bottom
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        lerp(accentTone, Color.White, 0.55f),   // bright fresnel top
                        lerp(baseTone, accentTone, 0.25f),
                        baseTone,
                        lerp(baseTone, Color.Black, 0.30f),     // deep cool bottom
                    ),
                    center = Offset(cx - s * 0.35f, cy - s * 0.42f),
                    radius = s * 1.55f,
                ),
                radius = s,
                center = Offset(cx, cy),
            )

            // ── Internal bubble wisps — clipped strictly inside the circle ───────────
            val circlePath = Path().apply { addOval(Rect(center = Offset(cx, cy), radius = s)) }
            // Everything in this block is masked to the sphere's circle. The rectangular corners
            // of wispA below the curve are therefore cut away.
            clipPath(circlePath) {
                // Layer A: broad white wisp filling the lower part
                val wispA = Path().apply {
                    // The wave runs from the left edge through two cubic curves to the right edge.
                    moveTo(cx - s * 1.00f, cy + s * 0.15f)
                    cubicTo(
                        cx - s * 0.50f, cy - s * 0.10f,
                        cx - s * 0.10f, cy + s * 0.40f,
                        cx + s * 0.35f, cy + s * 0.12f,
                    )
                    cubicTo(
                        cx + s * 0.65f, cy - s * 0.05f,
                        cx + s * 0.85f, cy + s * 0.20f,
                        cx + s * 1.00f, cy + s * 0.05f,
                    )
                    // These two lines and close() turn the open wave into a filled band reaching
                    // the bottom of the circle.
                    lineTo(cx + s * 1.00f, cy + s * 1.00f)
                    lineTo(cx - s * 1.00f, cy + s * 1.00f)
                    close()
                }
                drawPath(wispA, color = bubbleColor.copy(alpha = 0.14f))

                // Layer B: thinner accent curve below the centre
                val wispB = Path().apply {
                    // wispB is never closed, so it is drawn only as a stroke whose width is 6% of
                    // the radius: 3.6dp at a 120dp size.
                    moveTo(cx - s * 1.00f, cy + s * 0.50f)
                    cubicTo(
                        cx - s * 0.40f, cy + s * 0.30f,
                        cx + s * 0.20f, cy + s * 0.75f,
                        cx + s * 1.00f, cy + s * 0.45f,
                    )
                }
                drawPath(
                    wispB,
                    color = accentTone.copy(alpha = 0.35f),
                    style = Stroke(width = s * 0.06f),
                )

                // Layer C: small bubbles inside the wisps
                val sparklePoints = listOf(
                    Triple(-0.38f, 0.45f, 0.070f),
                    Triple(-0.20f, 0.62f, 0.045f),
                    Triple( 0.30f, 0.58f, 0.060f),
                    Triple( 0.50f, 0.30f, 0.035f),
                    Triple( 0.10f, 0.78f, 0.030f),
                )
                // Each triple holds an x offset, a y offset and a radius, all as fractions of s.
                // At 120dp the first bubble sits at (cx − 22.8dp, cy + 27dp) with a 4.2dp radius.
                sparklePoints.forEach { (rx, ry, br) ->
                    val pt = Offset(cx + rx * s, cy + ry * s)
                    val r = s * br
                    // A faint fill and a brighter 1dp outline share the same centre and radius.
                    drawCircle(bubbleColor.copy(alpha = 0.18f), radius = r, center = pt)
                    // bright outline of the bubble
                    drawCircle(
                        bubbleColor.copy(alpha = 0.60f),
                        radius = r,
                        center = pt,
                        style = Stroke(width = 1f.dp.toPx()),
                    )
                }
            }  // end clipPath

            // 2. RIM LAYER — even white outline, full ring (non-directional)
            drawCircle(
                color = Color.White.copy(alpha = 0.45f),
                radius = s,
                center = Offset(cx, cy),
                style = Stroke(width = 1.5f.dp.toPx()),
            )

            // 3. SPECULAR REFLECTION — soft oval rotated slightly, upper-left focal point
            withTransform({
                // The rotation applies only inside this block. The oval's centre is (cx − 0.27s,
                // cy − 0.57s), close to the pivot, so the oval tilts roughly about itself, 28°
                // counter-clockwise.
                rotate(degrees = -28f, pivot = Offset(cx - s * 0.30f, cy - s * 0.55f))
            }) {
                drawOval(
                    color = Color.White.copy(alpha = 0.50f),
                    topLeft = Offset(cx - s * 0.62f, cy - s * 0.72f),
                    size = Size(s * 0.70f, s * 0.30f),
                )
            }

            // 4. WATER-DROP SCATTER — droplets around the sphere
            val scatterDrops = listOf(
                Triple( 1.05f, -0.80f, 0.060f),
                Triple( 1.20f, -0.45f, 0.040f),
                Triple(-1.15f, -0.50f, 0.045f),
                Triple(-1.20f, -0.10f, 0.028f),
                Triple( 1.15f,  0.20f, 0.035f),
            )
            // These droplets are drawn after the clip has ended. With horizontal offsets of at
            // least 1.05s they fall outside the rim.
            scatterDrops.forEach { (dx, dy, rr) ->
                drawCircle(
                    color = sphereTone.copy(alpha = 0.65f),
                    radius = s * rr,
                    center = Offset(cx + s * dx, cy + s * dy),
                )
            }
        }
    }

    // The 1.18 factor leaves a 9% margin on each side of the sphere. Children stack in declaration
    // order, so the icon and badge paint over the Canvas.
    Box(modifier = modifier.size(size * 1.18f), contentAlignment = Alignment.Center) {
        Canvas(
            modifier = Modifier.matchParentSize(),
            onDraw = sphereDraw,
        )

        // ── Icon — centred ────────────────────────
        GaldavikIcon(
            icon = icon,
            tint = Color.White,
            size = size * 0.46f,
        )

        // ── Checkmark badge (optional) ─
        if (badge) {
            // The badge is a circle 30% of the sphere size, pinned to the bottom-end corner and
            // filled with sphereTone. At 120dp it measures 36dp, with padding of 4.8dp at the end
            // and 12dp at the bottom.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = size * 0.04f, bottom = size * 0.10f)
                    .size(size * 0.30f)
                    .clip(CircleShape)
                    .background(sphereTone),
                contentAlignment = Alignment.Center,
            ) {
                // The check is 18% of the sphere size (21.6dp at 120dp), so it fits within the
                // 36dp badge.
                GaldavikIcon(
                    icon = GaldavikIcons.check,
                    tint = Color.White,
                    size = size * 0.18f,
                )
            }
        }
    }
}
