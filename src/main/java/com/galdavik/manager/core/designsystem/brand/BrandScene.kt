package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Brand scene: a seeded mosaic of figure tiles that can pop in, pulse or turn
 * with a recurring diagonal wave and turn on tap, drawn over the brand gradient
 * with slowly drifting deep shapes.
 */

private val TILE_BG = listOf(
    "", "", "",
    "#00c2de", "#ffd000",
    "#ff9a1f", "#004e9b", "#1b7fe4", "#4d9df0",
    "#00c2de", "#ffd000", "#ffffff",
)
private val TILE_FG = listOf(
    "#00c2de", "#ffd000", "#ff9a1f",
    "#ffffff", "#9ccaf7", "#004e9b",
    "#00c2de", "#ffd000",
)
private val DARK_BG = setOf("#004e9b", "#1b7fe4", "#4d9df0", "")
private val ACCENTS = listOf("#ffd000", "#00c2de", "#ff9a1f")
/**
 * List order feeds the seeded picks, so reordering this or the color lists changes the mosaic for
 * a given seed.
 */
private val WEB_SHAPES = listOf(
    BrandShape.Qtl, BrandShape.Qbr, BrandShape.Ring, BrandShape.Arc,
    BrandShape.Dot, BrandShape.Dots, BrandShape.Five,
    BrandShape.Diam, BrandShape.Half, BrandShape.Tri, BrandShape.Sq,
)

// Overshooting pop easing and a smooth ease-out for the fade-in.
private val Spring = CubicBezierEasing(0.34f, 1.40f, 0.64f, 1.0f)
private val Enter = CubicBezierEasing(0.22f, 1.00f, 0.36f, 1.0f)

/** Parses a hex color; an empty string means no color. */
private fun hex(v: String): Color? =
    if (v.isEmpty()) null else Color(android.graphics.Color.parseColor(v))

/**
 * Deterministic, seeded mosaic builder. Ornament chance is weighted toward the
 * border and the bottom rows. [density] overrides chance per (r, c); [hero]
 * reserves a clear rectangle; [delay] overrides the center-out ripple time.
 */
fun buildMosaic(
    cols: Int,
    rows: Int,
    seed: Long = 11L,
    hero: HeroHole? = null,
    density: ((r: Int, c: Int) -> Float)? = null,
    delay: ((r: Int, c: Int) -> Float)? = null,
): List<MosaicCell> {
    var state = seed
    fun rnd(): Double {
        // Linear congruential step, so the same seed always yields the same mosaic. With a
        // non-negative seed, rnd() stays in [0, 1); seed 11 gives state 151608, about 0.650.
        state = (state * 9301L + 49297L) % 233280L
        return state / 233280.0
    }
    fun <T> pick(list: List<T>): T = list[floor(rnd() * list.size).toInt()]

    val mr = (rows - 1) / 2f
    val mc = (cols - 1) / 2f
    val cells = buildList(rows * cols) {
        for (r in 0 until rows) for (c in 0 until cols) {
            val ux = (c + 0.5f) / cols
            val uy = (r + 0.5f) / rows
            // Strict bounds, so a cell centered exactly on the hole edge stays usable.
            val inHero = hero != null && ux > hero.u0 && ux < hero.u1 &&
                uy > hero.v0 && uy < hero.v1
            // Ornament chance falls off from the border inward, boosted on the
            // bottom rows.
            val edge = minOf(r, rows - 1 - r, c, cols - 1 - c)
            var chance = when (edge) { 0 -> 0.68f; 1 -> 0.36f; else -> 0.12f }
            // A bottom border cell reaches 0.90. Chance may pass 1, in which case roll always
            // wins.
            if (r >= rows - 2) chance += 0.22f
            if (uy < 0.25f && ux < 0.45f) chance += 0.15f
            // A density result replaces the computed chance rather than adding to it.
            chance = density?.invoke(r, c) ?: chance
            // Each cell draws roll, shape, bg, fg and rot in this order, active or not. Adding,
            // dropping or reordering a draw reshuffles every later cell for the same seed. The
            // conditional picks below consume draws only when taken.
            val roll = rnd()
            val shape = pick(WEB_SHAPES)
            val bg = pick(TILE_BG)
            var fg = pick(TILE_FG)
            // An empty bg is in DARK_BG, so a background-less tile avoids a #004e9b figure too.
            if (bg in DARK_BG && fg == "#004e9b") fg = pick(ACCENTS)
            if (fg == bg) fg = if (bg == "#ffffff") "#0068d4" else "#004e9b"
            if (bg == "#ffffff" && (fg == "#ffffff" || fg == "#9ccaf7"))
                fg = pick(listOf("#0068d4", "#ff9a1f", "#00c2de"))
            if ((bg == "#ffd000" || bg == "#00c2de") && fg == "#ffffff")
                fg = pick(listOf("#0068d4", "#004e9b"))
            val rot = floor(rnd() * 4).toInt() * 90
            val active = !inHero && roll < chance
            val d = delay?.invoke(r, c)
                ?: (hypot((c - mc).toDouble(), ((r - mr) * 1.1f).toDouble()) * 34.0 + 60.0).toFloat()
            add(
                MosaicCell(
                    r = r, c = c,
                    shape = if (active) shape else null,
                    bg = if (active) hex(bg) else null,
                    fg = hex(fg)!!,
                    rot = rot,
                    delay = d.toInt(),
                ),
            )
        }
    }
    return cells
}

/**
 * Draws the mosaic to fill the canvas at a FIXED cell size (`ceil(w / cols)`).
 *
 * - [popAt] null   -> static tiles.
 * - [popAt] set    -> tiles pop in one after another, each at its delay after
 *                     [popAt].
 *
 * [tide] adds a recurring 4 s diagonal wave: round figures pulse, the others
 * turn a quarter. [tappable] turns a tapped figure a quarter per tap. With
 * motion disabled only the static tiles are drawn.
 */
@Composable
fun BrandMosaic(
    cells: List<MosaicCell>,
    cols: Int,
    rows: Int,
    modifier: Modifier = Modifier,
    popAt: Long? = null,
    tide: Boolean = true,
    tappable: Boolean = true,
) {
    val motionEnabled = GaldavikMotion.enabled()
    val origin = remember { System.currentTimeMillis() }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Tap timestamps per cell index; each adds an eased quarter turn.
    val taps = remember { mutableStateMapOf<Int, List<Long>>() }
    // Frame clock driving the animation. The first tap restarts it, so a loop asleep until the
    // next cycle wakes to animate the turn.
    LaunchedEffect(motionEnabled, tide, popAt, taps.isEmpty()) {
        if (!motionEnabled) return@LaunchedEffect
        // The latest-starting tide cell begins at (cols + rows - 2) * 120 ms, and its 750 ms turn
        // follows. With 6 cols and 10 rows, done is 2720 ms.
        val done = ((cols + rows) * 120L + 800L)   // last wave cell starts ~here
        while (true) {
            withFrameMillis { now.longValue = System.currentTimeMillis() }
            val age = if (popAt != null) now.longValue - popAt else Long.MAX_VALUE
            val phase = (now.longValue - origin) % 4000L
            // Once the pop-in and taps have settled and this cycle's wave has
            // passed, sleep until the next 4 s cycle.
            if (age > 2200L && taps.isEmpty() && (!tide || phase > done)) {
                // phase is below 4000, so this sleeps until the next cycle starts. origin is
                // shared with tideT, so the sleep lines up with the wave.
                delay(4000L - phase)
            }
        }
    }
    Canvas(
        modifier = modifier
            .clearAndSetSemantics { }
            .then(
                if (tappable && motionEnabled) {
                    Modifier.pointerInput(cols, rows, cells) {
                        detectTapGestures { o ->
                            val cellPx = ceil(size.width / cols.toFloat())
                            val c = (o.x / cellPx).toInt()
                            val r = (o.y / cellPx).toInt()
                            // Assumes row-major cells in the order buildMosaic emits them. A tap
                            // below the last row makes getOrNull return null.
                            val k = r * cols + c
                            if (cells.getOrNull(k)?.shape != null) {
                                val t = System.currentTimeMillis()
                                // Keeps only taps within 60 s of this one. Each kept tap adds its
                                // own quarter turn in the drawing.
                                taps[k] = ((taps[k] ?: emptyList()) + t).filter { t - it < 60_000L }
                                // Forces a redraw right away, even if the frame loop is asleep.
                                now.longValue = t
                            }
                        }
                    }
                } else Modifier
            ),
    ) {
        // ceil makes cols * cellPx cover the width; 1080 px over 7 cols gives 155, spanning 1085.
        val cellPx = ceil(size.width / cols.toFloat())
        val t = now.longValue
        val settle = 700f
        val nibble = 560f
        val cloth = 500f
        val tideT = (t - origin)

        for ((k, cell) in cells.withIndex()) {
            val x = cell.c * cellPx
            val y = cell.r * cellPx
            if (y > size.height) continue

            var rot = cell.rot.toFloat()
            var sc = 1f
            var op = 1f
            if (motionEnabled && popAt != null) {
                val age = (t - popAt - cell.delay).toFloat()
                if (age < 0f) continue                       // tile not yet poured in
                sc = Spring.transform((age / settle).clamp01())     // glyph pops big
                // At age 0, sc is 0, so the figure starts 120 degrees back. Spring overshoots
                // above 1, so it swings slightly past before settling by 700 ms.
                rot += (1f - sc) * -120f                            // flicks into orientation
                // op fades only the background; the figure grows in through sc instead.
                op = Enter.transform((age / cloth).clamp01())
            }

            if (motionEnabled && cell.shape != null) {
                // Tide: a diagonal wave every 4 s; round figures pulse, the rest turn a quarter.
                if (tide) {
                    // The wave starts at the bottom-left cell and steps 120 ms per diagonal.
                    // Because of the dt >= 4000 check, nothing moves during the first 4 s after
                    // origin.
                    val dt = tideT - (cell.c + (rows - 1 - cell.r)) * 120L
                    if (dt >= 4000L) {
                        val cycles = (dt / 4000L).toInt()
                        val od = (dt - cycles * 4000L).toFloat()
                        if (cell.shape.round) {
                            // A single pulse in the first 560 ms of the cycle, peaking at 1.22
                            // scale at 280 ms.
                            if (od < nibble) sc *= sin((od / nibble * PI).toFloat()) * 0.22f + 1f
                        } else {
                            // Completed turns plus the current one, eased over 750 ms. It is
                            // continuous across cycles: at od 3999 with cycles 1 it gives 90, and
                            // the next frame (cycles 2, od 0) also gives 90. At dt 9000 it gives
                            // 180.
                            rot += ((cycles - 1) +
                                Spring.transform((od / 750f).clamp01())) * 90f
                        }
                    }
                }
                // taps: one eased quarter-turn per tap, unbounded
                taps[k]?.forEach { tp -> rot += Spring.transform(((t - tp) / 750f).clamp01()) * 90f }
            }

            // Qtl and Qbr use 200-unit ovals, and the pop can overshoot past scale 1. Clipping
            // keeps both inside the cell.
            clipRect(x, y, x + cellPx, y + cellPx) {
                cell.bg?.let {
                    drawRect(
                        color = it.copy(alpha = it.alpha * op),
                        topLeft = Offset(x, y),
                        size = Size(cellPx, cellPx),
                    )
                }
                if (cell.shape != null && sc > 0.001f) {
                    translate(x, y) {
                        val s = cellPx / 100f
                        rotate(rot, pivot = Offset(cellPx / 2f, cellPx / 2f)) {
                            scale(sc * s, sc * s, pivot = Offset(cellPx / 2f, cellPx / 2f)) {
                                // Centers the 100-unit figure box. The scale about the cell center
                                // then maps figure 0..100 onto 0..cellPx, so at cellPx 155 figure
                                // point 100 lands at 155.
                                val pad = (cellPx - 100f) / 2f
                                translate(pad, pad) { drawFigure(cell.shape, cell.fg) }
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun Float.clamp01() = coerceIn(0f, 1f)

private val arcPath = Path().apply {
    moveTo(15f, 100f); lineTo(15f, 58f)
    // Upper half of a 35-radius circle centered at (50, 58), joining both legs into an open arch.
    arcTo(Rect(left = 15f, top = 23f, right = 85f, bottom = 93f), 180f, 180f, false)
    lineTo(85f, 100f)
}
private val diamPath = Path().apply {
    moveTo(50f, 12f); lineTo(88f, 50f); lineTo(50f, 88f); lineTo(12f, 50f); close()
}
private val triPath = Path().apply { moveTo(0f, 100f); lineTo(100f, 100f); lineTo(100f, 0f); close() }

/** The figure shapes drawn inside a 100-unit cell. */
fun DrawScope.drawFigure(shape: BrandShape, c: Color) {
    when (shape) {
        // Quarter disc of radius 100 centered on the top-left corner; Qbr mirrors it from the
        // bottom-right.
        BrandShape.Qtl -> drawArc(c, 0f, 90f, true, topLeft = Offset(-100f, -100f), size = Size(200f, 200f))
        BrandShape.Qbr -> drawArc(c, 180f, 90f, true, topLeft = Offset(0f, 0f), size = Size(200f, 200f))
        BrandShape.Ring -> drawCircle(c, 33f, Offset(50f, 50f), style = Stroke(width = 15f))
        BrandShape.Arc -> drawPath(arcPath, c, style = Stroke(width = 14f))
        BrandShape.Dot -> drawCircle(c, 24f, Offset(50f, 50f))
        BrandShape.Dots -> for (y in listOf(20f, 50f, 80f)) for (x in listOf(20f, 50f, 80f))
            drawCircle(c, 6.5f, Offset(x, y))
        BrandShape.Five -> for (p in listOf(
            Offset(28f, 28f), Offset(72f, 28f), Offset(50f, 50f), Offset(28f, 72f), Offset(72f, 72f),
        )) drawCircle(c, 10f, p)
        BrandShape.Diam -> drawPath(diamPath, c)
        // Semicircle standing on the bottom edge of the cell.
        BrandShape.Half -> drawArc(c, 180f, 180f, true, topLeft = Offset(0f, 50f), size = Size(100f, 100f))
        BrandShape.Tri -> drawPath(triPath, c)
        BrandShape.Sq -> drawRoundRect(c, topLeft = Offset(24f, 24f), size = Size(52f, 52f), cornerRadius = CornerRadius(3f, 3f))
    }
}

fun mosaicCellPx(widthPx: Float, cols: Int): Float = ceil(widthPx / cols)
/**
 * ceil so the rows cover the full height, with the last row cut; 2340 px at 155 gives 16 rows.
 */
fun rowsFor(heightPx: Float, cellPx: Float): Int = ceil(heightPx / cellPx).toInt()

// The shared brand surface: a 65-degree linear gradient through the palette's
// scene colors, with a faint radial highlight on top.
fun Modifier.brandSceneBackground(): Modifier = drawBehind {
    val rad = Math.toRadians(65.0)
    val cosA = cos(rad).toFloat()
    val sinA = sin(rad).toFloat()
    // Half the canvas projected onto the 65-degree direction, so the 0 and 1 stops land on
    // opposite corners.
    val extent = (abs(cosA) * size.width + abs(sinA) * size.height) / 2f
    val cx = size.width / 2f
    val cy = size.height / 2f
    drawRect(
        brush = Brush.linearGradient(
            0.00f to GaldavikPalette.sceneTop,
            0.46f to GaldavikPalette.blue,
            1.00f to GaldavikPalette.sceneBottom,
            start = Offset(cx - cosA * extent, cy - sinA * extent),
            end = Offset(cx + cosA * extent, cy + sinA * extent),
        ),
    )
    // Faint centered highlight.
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(Color.White.copy(alpha = 0.07f), Color.Transparent),
            center = Offset(cx, cy),
            radius = maxOf(size.width, size.height) * 0.5f,
        ),
    )
}

/**
 * A [Box] over [brandSceneBackground], clipped to its bounds, with the slowly
 * drifting deep shapes behind [content] when [deep] is set. With motion
 * disabled the shapes stay but do not drift.
 */
@Composable
fun BrandSceneBox(
    modifier: Modifier = Modifier,
    deep: Boolean = true,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // Clip before drawing, so the ring and wedge placed past the edges are cut at the box.
    Box(modifier = modifier.clipToBounds().brandSceneBackground()) {
        if (deep) DeepShapes(Modifier.fillMaxSize())
        content()
    }
}

/** Pixel offset of the deep shapes' slow drift at the given animation phase. */
private fun drift(enabled: Boolean, w: Float, h: Float, phase: Float): Offset =
    if (enabled) Offset(sin(3.1416f * phase) * w * 0.03f, -phase * h * 0.04f) else Offset.Zero

/**
 * Three large background shapes: an outlined ring, a small cyan dot and a
 * quarter wedge, each drifting slowly back and forth at its own pace. With
 * motion disabled they stay still.
 */
@Composable
private fun DeepShapes(modifier: Modifier) {
    val motionEnabled = GaldavikMotion.enabled()
    val transition = rememberInfiniteTransition(label = "deep")
    // Separate periods with Reverse keep the three shapes from moving in step.
    val ring by transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(22000, easing = LinearEasing), RepeatMode.Reverse), label = "ring",
    )
    val dot by transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(15000, easing = LinearEasing), RepeatMode.Reverse), label = "dot",
    )
    val wedge by transition.animateFloat(
        0f, 1f, infiniteRepeatable(tween(24000, easing = LinearEasing), RepeatMode.Reverse), label = "q",
    )
    Canvas(modifier = modifier.clearAndSetSemantics { }) {
        val w = size.width
        val h = size.height
        val stroke = 26.dp.toPx()

        // Big ring: 62% of the width across, outlined at 6% white.
        val ringD = w * 0.62f
        drawCircle(
            color = Color.White.copy(alpha = 0.06f),
            radius = ringD / 2f - stroke / 2f,
            center = Offset(1.16f * w - ringD / 2f, 0.22f * h + ringD / 2f) + drift(motionEnabled, w, h, ring),
            style = Stroke(width = stroke),
        )
        // Small dot: 11% of the width across, translucent cyan.
        val dotD = w * 0.11f
        drawCircle(
            color = Color(0x2900C2DE),
            radius = dotD / 2f,
            center = Offset(0.78f * w - dotD / 2f, 0.08f * h + dotD / 2f) + drift(motionEnabled, w, h, dot),
        )
        // Quarter wedge at 5% white, centered off the left edge.
        val wr = w * 0.44f
        val wcx = -0.12f * w
        val wcy = 0.30f * h
        drawArc(
            color = Color.White.copy(alpha = 0.05f),
            startAngle = 0f,
            sweepAngle = 90f,
            useCenter = true,
            topLeft = Offset(wcx - wr, wcy - wr) + drift(motionEnabled, w, h, wedge),
            size = Size(wr * 2f, wr * 2f),
        )
    }
}
