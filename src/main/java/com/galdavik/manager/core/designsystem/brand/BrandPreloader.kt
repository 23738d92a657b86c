/*
 * Plays a branded splash animation and then hands off to a hero header. BrandPreloader drives
 * several Animatables from one LaunchedEffect in order: staggered arcs and a rotation, then the
 * dot, a haptic tick and a burst timeline drawn by drawBurst, and finally a fly phase. The fly
 * moves and resizes the mark onto the rectangle from heroLogo while the gradient backdrop shrinks
 * to headHeightPx and fades. A tap jumps to the end of the first two acts, and the flying flag
 * keeps the fly from running twice. HeroBrand lays out the destination mark, dash and tagline from
 * its reveal values and reports the mark's root bounds through onLogoBounds, the same kind of
 * rectangle heroLogo returns.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette
import com.galdavik.manager.core.designsystem.theme.Quicksand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

// ── HeroBrand ────────────────────────────────────────────────────────────

@Composable
internal fun HeroBrand(
    logoWidth: Dp,
    reveal: HeroReveal,
    modifier: Modifier = Modifier,
    onLogoBounds: (Rect) -> Unit = {},
) {
    // The whole column is hidden by alpha rather than removed, so it keeps its layout and the mark
    // still reports its bounds while invisible.
    Column(
        modifier = modifier
            .graphicsLayer { alpha = if (reveal.hidden) 0f else 1f },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Height is the width times the view's aspect ratio, so the drawn mark is never stretched.
        // The bounds are in root coordinates, which is the space the preloader's canvas uses when
        // it flies its own copy of the mark onto this slot.
        GaldavikBrandMark(
            modifier = Modifier
                .width(logoWidth)
                .height(logoWidth * (BrandGeometry.VIEW_H / BrandGeometry.VIEW_W))
                .onGloballyPositioned { onLogoBounds(it.boundsInRoot()) },
            state = {
                BrandMarkState(
                    sScale = if (reveal.symbolHidden) 0f else 1f,
                    sAlpha = if (reveal.symbolHidden) 0f else 1f,
                    wordReveal = reveal.word.value,
                )
            },
        )
        // The spacer heights set the fixed vertical rhythm between the mark, the dash and the two
        // tag lines.
        Spacer(Modifier.height(15.dp))
        // Dash
        Spacer(
            Modifier
                .width(32.dp)
                .height(5.dp)
                .graphicsLayer {
                    // scaleX follows the raw value, so any value above 1 stretches the dash past
                    // 32dp.
                    scaleX = reveal.dash.value
                    // Alpha is clamped to 0..1 so a value outside that range still gives a valid
                    // opacity.
                    alpha = reveal.dash.value.coerceIn(0f, 1f)
                }
                .clip(RoundedCornerShape(3.dp))
                .background(GaldavikPalette.cyan),
        )
        Spacer(Modifier.height(11.dp))

        // Both tag lines share this style, and the second line only swaps in a bold weight and
        // full white.
        val smallType = TextStyle(
            fontFamily = Quicksand,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = Color.White.copy(alpha = 0.95f),
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        val stemStyle = smallType.copy(fontWeight = FontWeight.Bold, color = Color.White)

        // Each tag line slides up as it fades in. At t = 0 it sits 10dp low and is transparent, at
        // t = 0.5 it is 5dp low at half alpha, and at t = 1 it is in place.
        BasicText(
            text = "Tecnología cercana",
            modifier = Modifier.graphicsLayer {
                val t = reveal.tag1.value
                alpha = t.coerceIn(0f, 1f)
                translationY = 10.dp.toPx() * (1f - t)
            },
            style = smallType,
        )
        BasicText(
            text = "para operar mejor.",
            modifier = Modifier.graphicsLayer {
                val t = reveal.tag2.value
                alpha = t.coerceIn(0f, 1f)
                translationY = 10.dp.toPx() * (1f - t)
            },
            style = stemStyle,
        )
    }
}

// ── BrandPreloader ───────────────────────────────────────────────────────

@Composable
fun BrandPreloader(
    heroLogo: () -> Rect?,
    headHeightPx: Float,
    onSheet: () -> Unit,
    onReveal: () -> Unit,
    onDone: () -> Unit,
) {
    // The geometry is remembered and passed to drawBrand on every canvas frame.
    val geo = rememberBrandGeometry()
    val haptics = LocalHapticFeedback.current

    // Act 1 — burst
    val arcScales = remember { List(3) { Animatable(0f) } }
    // The rotation runs from -200° to 720°, so the arcs turn 920° in total during act 1.
    val rot = remember { Animatable(-200f) }
    val dotScale = remember { Animatable(0.2f) }
    val dotAlpha = remember { Animatable(0f) }
    // Act 2 — drake flash
    val burst = remember { Animatable(0f) }
    // Act 3 — fly
    val flyProg = remember { Animatable(0f) }
    // This is the one-shot guard for act3. It is also read by the canvas to stop drawing the burst
    // once the fly starts.
    var flying by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // The act 1–2 job is kept so skip() can cancel it mid-animation.
    var act12 by remember { mutableStateOf<Job?>(null) }

    // Act 3 — fly the mark into the hero logo slot (runs once)
    suspend fun act3() {
        // The check and the assignment have no suspension point between them, so the first caller
        // claims the fly and any later caller returns here.
        if (flying) return
        flying = true
        // wait up to 60 frames for the hero logo bounds
        var tries = 0
        // The post-increment allows at most 60 frame waits, counting 0 through 59. If the bounds
        // are still null after that, the fly runs anyway and the canvas keeps the mark centred
        // while the backdrop shrinks.
        while (heroLogo() == null && tries++ < 60) withFrameNanos { }
        // Both callbacks are timed from the start of the fly, not chained. onSheet fires at 180ms
        // and onReveal at 270ms, both inside the 600ms flight.
        scope.launch {
            delay(180)
            onSheet()
        }
        scope.launch {
            delay(270)
            onReveal()
        }
        // This suspends for the full flight. onDone therefore fires about 620ms after the fly
        // begins, once flyProg has reached 1.
        flyProg.animateTo(1f, tween(600, 0, EaseFly))
        delay(20)
        onDone()
    }

    LaunchedEffect(Unit) {
        // Acts 1 and 2
        act12 = launch {
            // The three arcs start 0, 90 and 180ms in, and each takes 460ms, so all are drawn by
            // 640ms.
            arcScales.forEachIndexed { i, arc ->
                launch {
                    delay(i * 90L)
                    arc.animateTo(1f, tween(460, 0, easeEnter))
                }
            }
            launch { rot.animateTo(720f, tween(1100, 0, EaseInOut)) }
            // The dot waits 520ms while the arcs and rotation keep running in their own child
            // coroutines.
            delay(520)
            launch { dotAlpha.animateTo(1f, tween(120)) }
            // easeSpring has a control point above 1, so the dot scale overshoots past 1 before
            // settling. The haptic tick fires only after this 320ms animation ends, at about
            // 840ms.
            dotScale.animateTo(1f, tween(320, 0, easeSpring))
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // The burst is linear over 1270ms, so burst.value * 1270 in the canvas is elapsed
            // milliseconds on drawBurst's timeline.
            burst.animateTo(1f, tween(1270, 0, LinearEasing))
        }
        // join also returns when skip() has cancelled the job. Whichever coroutine reaches act3
        // first runs the fly, and the other stops at the flying check.
        act12?.join()
        act3()
    }

    // Jump to the end of acts 1 and 2, then fly
    fun skip() {
        // Once the fly has started, further taps do nothing.
        if (flying) return
        act12?.cancel()
        scope.launch {
            // Each value is snapped to the exact end value of its act 1–2 animation, so the mark
            // looks the same as after a full run.
            arcScales.forEach { it.snapTo(1f) }
            rot.snapTo(720f)
            dotScale.snapTo(1f)
            dotAlpha.snapTo(1f)
            burst.snapTo(1f)
            act3()
        }
    }

    // Canvas
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures { skip() } }   // tap to skip
            .semantics { contentDescription = "Abriendo GALDAVIK. Toca para continuar." },
    ) {
        // The fly progress p interpolates everything below: a value of 0 is the centred splash and
        // 1 is the hero slot.
        val p = flyProg.value
        val w = size.width
        val h = size.height
        // The backdrop height eases from the full canvas to the header. For example, h = 2000,
        // headHeightPx = 400 and p = 0.5 give curH = 1200.
        val curH = h + (headHeightPx - h) * p

        // Background shrinks to the header height and fades out late in the fly
        val sceneAlpha = if (p < 0.6f) 1f else (1f - (p - 0.6f) / 0.4f).coerceIn(0f, 1f)
        if (sceneAlpha > 0f) {
            // The gradient is laid out against the full height h and only clipped to curH, so the
            // colours stay fixed while the visible band shrinks.
            clipRect(0f, 0f, w, curH) {
                val rad = Math.toRadians(65.0)
                val dx = cos(rad).toFloat()
                val dy = sin(rad).toFloat()
                // This is half the projection of the canvas onto the 65° direction, so the
                // gradient's start and end points reach the canvas's far corners.
                val half = (w * dx + h * dy) / 2f
                val mid = Offset(w / 2f, h / 2f)
                drawRect(
                    brush = Brush.linearGradient(
                        0f to GaldavikPalette.sceneTop,
                        0.46f to GaldavikPalette.blue,
                        1f to GaldavikPalette.sceneBottom,
                        start = mid - Offset(dx, dy) * half,
                        end = mid + Offset(dx, dy) * half,
                    ),
                    alpha = sceneAlpha,
                )
            }
        }

        var markSize = 120.dp.toPx()
        val center = Offset(w / 2f, h / 2f)

        // Draw burst layer (centered)
        if (!flying) {
            // The burst is drawn only before the fly, always centred on the canvas at the 120dp
            // splash size.
            drawBurst(center, markSize, burst.value * 1270f)
        }

        // Transform to hero logo position
        val bounds = heroLogo()
        var x = center.x - markSize / 2f
        var y = center.y - markSize / 2f
        // Without bounds, or before the fly begins, the mark stays centred at 120dp.
        if (bounds != null && p > 0f) {
            // fsScale converts view units to pixels of the hero slot.
            val fsScale = (bounds.right - bounds.left) / BrandGeometry.VIEW_W
            // The -6 and -2 offsets shift the mark's top-left into the slot in view units.
            val tx = bounds.left - 6f * fsScale
            val ty = bounds.top - 2f * fsScale
            x += (tx - x) * p
            y += (ty - y) * p
            // The mark grows or shrinks to 112 view units in the slot. At p = 0.5, position and
            // size are each halfway between the splash and the slot.
            markSize += (fsScale * 112f - markSize) * p
        }

        // drawBrand paints in a square of markSize at the interpolated top-left.
        translate(x, y) {
            drawBrand(
                geo,
                true,
                Color.White,
                BrandMarkState(
                    arcsRotation = rot.value,
                    arcDraw = floatArrayOf(arcScales[0].value, arcScales[1].value, arcScales[2].value),
                    sScale = dotScale.value,
                    sAlpha = dotAlpha.value,
                ),
                Size(markSize, markSize),
            )
        }
    }
}

/**
 * Top-level form of BrandPreloader's skip() and act3(), with every captured value passed in: jump to
 * the end of acts 1 and 2, then fly the mark into the hero logo (at most once, guarded by [flying]).
 */
internal fun brandPreloaderSkip(
    scope: CoroutineScope,
    flying: MutableState<Boolean>,
    act12: MutableState<Job?>,
    arcs: List<Animatable<Float, AnimationVector1D>>,
    rot: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
    burst: Animatable<Float, AnimationVector1D>,
    heroRect: () -> Rect?,
    fly: Animatable<Float, AnimationVector1D>,
    onDone: () -> Unit,
    onSheet: () -> Unit,
    onReveal: () -> Unit,
) {
    // As in skip(), this early return stops taps once a fly is under way.
    if (flying.value) return
    act12.value?.cancel()
    scope.launch {
        arcs.forEach { it.snapTo(1f) }
        rot.snapTo(720f)
        scale.snapTo(1f)
        alpha.snapTo(1f)
        burst.snapTo(1f)
        // The guard is checked again after the snaps suspend, since another caller may have
        // started the fly meanwhile.
        if (flying.value) return@launch
        flying.value = true
        var tries = 0
        // The same 60-frame wait as act3, after which the fly proceeds even if heroRect is still
        // null.
        while (heroRect() == null && tries++ < 60) withFrameNanos { }
        scope.launch {
            delay(180)
            onSheet()
        }
        scope.launch {
            delay(270)
            onReveal()
        }
        // The flight duration, easing and final 20ms delay match act3, so onDone fires about 620ms
        // after the flight starts.
        fly.animateTo(1f, tween(600, 0, EaseFly))
        delay(20)
        onDone()
    }
}

// ── burst ─────────────────────────────────────────────────────────────────

private fun DrawScope.drawBurst(center: Offset, core: Float, t: Float) {
    // Every burst layer is white-based apart from the particles, which take their colours from
    // BITS.
    val bg = Color.White
    // Radial flash
    val flashT = ((t - 330f) / 1000f)
    if (flashT in 0f..1f) {
        val ft = easeEnter.transform(flashT)
        val env = if (ft < 0.35f) ft / 0.35f else 1f - (ft - 0.35f) / 0.65f
        val sc = if (ft < 0.35f) 0.5f + 0.5f * (ft / 0.35f) else 1f + 0.5f * ((ft - 0.35f) / 0.65f)
        // The flash radius reaches 80dp beyond the mark's edge at scale 1.
        val maxR = core / 2 + 80.dp.toPx()
        drawCircle(
            Brush.radialGradient(
                listOf(bg.copy(alpha = 0.20f), bg.copy(alpha = 0.05f), Color.Transparent),
                center = center, radius = maxR * sc,
            ),
            radius = maxR * sc,
            center = center,
            alpha = env.coerceIn(0f, 1f),
        )
    }
    // Ring
    val rProg = ((t - 400f) / 800f)
    if (rProg in 0f..1f) {
        val rt = easeEnter.transform(rProg)
        val renv = if (rt < 0.4f) rt / 0.4f else 1f - (rt - 0.4f) / 0.6f
        val rsc = if (rt < 0.4f) 0.6f + 0.46f * (rt / 0.4f) else 1.06f + 0.84f * ((rt - 0.4f) / 0.6f)
        drawCircle(
            color = bg.copy(alpha = 0.22f * renv.coerceIn(0f, 1f)),
            radius = (core / 2 + 22.dp.toPx()) * rsc,
            center = center,
            style = Stroke(2.dp.toPx()),
        )
    }
    // Drake particles
    val dProg = ((t - 420f) / 850f)
    if (dProg in 0f..1f) {
        val dt = easeEnter.transform(dProg)
        val denv = if (dt < 0.3f) dt / 0.3f else 1f - (dt - 0.3f) / 0.7f
        val dotSize = 18.dp.toPx()
        // The eight particles are spaced 45° apart. Odd indices travel 30dp farther; for example,
        // i = 3 sits at 135° and ends 200dp out. Each particle grows from 0.3 to full size and
        // spins an extra 180°.
        BITS.forEachIndexed { i, (shape, color) ->
            val startR = 40f
            val endR = 170f + (i % 2) * 30f
            // The radius is interpolated in dp and converted to pixels afterwards.
            val r = (startR + (endR - startR) * dt).dp.toPx()
            val angle = Math.toRadians(i * 45.0)
            val ox = center.x + r * cos(angle).toFloat()
            val oy = center.y + r * sin(angle).toFloat()
            val pos = Offset(ox, oy)
            val dScale = 0.3f + 0.7f * dt
            val angle0 = (i * 45f) + 180f * dt

            // Rotation and scale both pivot on the particle's own position, so it spins and grows
            // in place.
            rotate(angle0, pos) {
                scale(dScale, dScale, pos) {
                    when (shape) {
                        0 -> drawCircle(color, dotSize / 2, pos, alpha = denv.coerceIn(0f, 1f))
                        // The extra 45° turns the rounded square into a diamond.
                        1 -> rotate(45f, pos) {
                            // Use drawRoundRect with calculated topLeft and size
                            drawRoundRect(
                                color = color,
                                topLeft = Offset(pos.x - dotSize / 2, pos.y - dotSize / 2),
                                size = Size(dotSize, dotSize),
                                cornerRadius = CornerRadius(2.dp.toPx()),
                                alpha = denv.coerceIn(0f, 1f),
                            )
                        }
                        // The oval spans 2·dotSize with its centre at pos + dotSize/2. The
                        // 180°–270° wedge therefore fills the dotSize box centred on pos, with its
                        // right angle at the lower-right corner.
                        2 -> drawArc(
                            color = color, startAngle = 180f, sweepAngle = 90f, useCenter = true,
                            topLeft = Offset(pos.x - dotSize / 2, pos.y - dotSize / 2),
                            size = Size(dotSize * 2, dotSize * 2),
                            alpha = denv.coerceIn(0f, 1f),
                        )
                        // The radius is reduced by half the 3dp stroke so the ring's outer edge
                        // stays at dotSize/2.
                        3 -> drawCircle(color, dotSize / 2 - 1.5f.dp.toPx(), pos, alpha = denv.coerceIn(0f, 1f), style = Stroke(3.dp.toPx()))
                        else -> drawArc(
                            color = color, startAngle = 0f, sweepAngle = 90f, useCenter = true,
                            topLeft = Offset(pos.x - dotSize / 2 - dotSize, pos.y - dotSize / 2 - dotSize),
                            size = Size(dotSize * 2, dotSize * 2),
                            alpha = denv.coerceIn(0f, 1f),
                        )
                    }
                }
            }
        }
    }
}

// Bit definitions
private val BITS = listOf(
    0 to GaldavikPalette.cyan,
    1 to GaldavikPalette.yellow,
    2 to GaldavikPalette.orange,
    3 to Color.White,
    4 to GaldavikPalette.cyan,
    0 to GaldavikPalette.yellow,
    1 to GaldavikPalette.orange,
    3 to GaldavikPalette.cyan,
)

// ── easing curves ────────────────────────────────────────────────────────

val easeEnter = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
/**
 * The second control point rises above 1, so values pass 1 before settling.
 */
val easeSpring = CubicBezierEasing(0.34f, 1.4f, 0.64f, 1f)
/**
 * This curve starts slowly and finishes quickly, so the mark lingers near the centre before
 * darting into the slot.
 */
val EaseFly = CubicBezierEasing(0.7f, 0f, 0.2f, 1f)
/**
 * This symmetric ease-in-out curve is used for the arcs' rotation in act 1.
 */
internal val EaseInOut = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
