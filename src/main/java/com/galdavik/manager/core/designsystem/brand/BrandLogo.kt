/*
 * Draws the brand mark on a Compose canvas from path geometry that is loaded once per context. The
 * composable remembers the geometry and reads the animation state on every draw pass, then hands
 * both to drawBrand. drawBrand fits either the symbol box or the full view box into the area. It
 * then draws the rotating arcs (whole or partly revealed), the scaled S, and the word, which is
 * clipped from left to right.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
fun rememberBrandGeometry(): BrandGeometry {
    val context = LocalContext.current
    // Keyed on the context, so the geometry reloads only when the context changes; loading uses
    // the application context.
    return remember(context) { BrandGeometry.load(context.applicationContext) }
}

@Composable
fun GaldavikBrandMark(
    modifier: Modifier = Modifier,
    symbolOnly: Boolean = false,
    color: Color = Color.White,
    state: () -> BrandMarkState = { BrandMarkState() },
) {
    val geometry = rememberBrandGeometry()
    Canvas(
        modifier.semantics {
            contentDescription = "GALDAVIK"
        },
    ) {
        // state() is called inside the draw block, so each draw pass uses its current values.
        drawBrand(geometry, symbolOnly, color, state())
    }
}

/**
 * One PathMeasure is reused by every partial arc draw, and setPath re-targets it each time.
 */
private val measure = PathMeasure()

fun DrawScope.drawBrand(
    geometry: BrandGeometry,
    symbolOnly: Boolean,
    color: Color,
    st: BrandMarkState,
    area: Size = size,
) {
    val box = if (symbolOnly) BrandGeometry.SymbolBox else Rect(0f, 0f, BrandGeometry.VIEW_W, BrandGeometry.VIEW_H)
    // Uses the smaller ratio so the whole box fits; for example, a 200x200 area and a 100x50 box
    // give min(2, 4) = 2.
    val scale = minOf(area.width / (box.right - box.left), area.height / (box.bottom - box.top))
    // Centers the scaled box in the area and shifts it by the box origin, so box.left and box.top
    // land at the centered offset.
    translate(
        left = (area.width - (box.right - box.left) * scale) / 2f - box.left * scale,
        top = (area.height - (box.bottom - box.top) * scale) / 2f - box.top * scale,
    ) {
        withTransform({ scale(scale, scale, Offset.Zero) }) {
            val center = BrandGeometry.SymbolCenter

            if (st.arcsAlpha > 0f) {
                withTransform({ rotate(st.arcsRotation, center) }) {
                    geometry.arcs.forEachIndexed { index, arc ->
                        val progress = st.arcDraw?.getOrNull(index) ?: 1f
                        if (progress <= 0f) return@forEachIndexed
                        if (progress >= 1f) {
                            drawPath(arc, color, st.arcsAlpha)
                        } else {
                            // Partial draw: a round-capped stroke along the revealed part of the
                            // arc's center line masks the layer, and the arc is drawn SrcIn so only
                            // the revealed part shows.
                            val canvas = drawContext.canvas
                            // The layer bounds are in view units, so anything drawn outside them
                            // is dropped.
                            canvas.saveLayer(Rect(-30f, -30f, 140f, 140f), Paint())
                            val reveal = Path()
                            measure.setPath(geometry.arcLines[index], false)
                            // Takes the first part of the center line; progress 0.5 on a length of
                            // 200 keeps units 0 to 100.
                            measure.getSegment(0f, measure.length * progress, reveal, true)
                            drawPath(
                                path = reveal,
                                color = Color.White,
                                style = Stroke(width = 27f, cap = StrokeCap.Round),
                            )
                            // SrcIn keeps the arc's pixels only where the stroke mask was drawn.
                            drawPath(arc, color, st.arcsAlpha, blendMode = BlendMode.SrcIn)
                            canvas.restore()
                        }
                    }
                }
            }

            if (st.sAlpha > 0f) {
                withTransform({ scale(st.sScale, st.sScale, center) }) {
                    drawPath(geometry.s, color, st.sAlpha.coerceIn(0f, 1f))
                }
            }

            if (!symbolOnly && st.wordReveal > 0f) {
                // The clip starts at x=100 and widens to 307 units; wordReveal 0.5 shows x from
                // 100 to 253.5.
                withTransform({ clipRect(100f, -10f, 100f + 307f * st.wordReveal.coerceIn(0f, 1f), 120f, ClipOp.Intersect) }) {
                    drawPath(geometry.word, color)
                }
            }
        }
    }
}
