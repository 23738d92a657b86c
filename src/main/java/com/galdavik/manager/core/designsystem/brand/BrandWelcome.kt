/*
 * Draws two full-screen brand animations in Compose: a welcome screen where a gradient scene is
 * revealed downward, particles orbit a spinning mark, the greeting is typed in letter by letter
 * and a subtitle fades in; and an iris where a 65° gradient covers the screen and a transparent
 * circle opens from the centre. In the welcome screen, one LaunchedEffect runs three Animatables
 * strictly in sequence. Two infinite transitions drive the mark rotation and the particle orbit
 * independently of that sequence. When motion is disabled, every progress value starts at 1 and
 * the sequence is skipped, so the final frame shows at once; the iris then calls onDone without
 * animating.
 */
package com.galdavik.manager.core.designsystem.brand

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette
import com.galdavik.manager.core.designsystem.theme.Quicksand
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

/**
 * Bienvenida: el degradado se revela desde arriba mientras la marca gira y el saludo
 * se escribe letra a letra; después aparece el subtítulo.
 */
@Composable
fun BrandWelcome(name: String) {
    val motion = GaldavikMotion.enabled()
    // Each progress value starts at its end state when motion is off, so the static layout is
    // already complete; remember keeps the same Animatable across recompositions.
    val rise = remember { Animatable(if (motion) 0f else 1f) }
    val type = remember { Animatable(if (motion) 0f else 1f) }
    val tag = remember { Animatable(if (motion) 0f else 1f) }
    // Keyed on Unit, the sequence runs once per entry into composition; each suspending animateTo
    // returns only when its phase ends, which orders the reveal, typing, pause and subtitle.
    LaunchedEffect(Unit) {
        if (!motion) return@LaunchedEffect
        rise.animateTo(1f, tween(520, easing = easeEnter))
        // Duration scales with the greeting length: "Hola, " adds six characters, so a four-letter
        // name gives (4 + 6) * 40 = 400 ms, or 40 ms per character.
        type.animateTo(1f, tween((name.length + 6) * 40, easing = LinearEasing))
        delay(700)
        tag.animateTo(1f, tween(400))
    }
    // Both angles share one transition but have different periods, 1400 ms against 3200 ms, so the
    // mark turns faster than the particles orbit; they keep running when motion is off, and their
    // values are replaced by 0 where they are used.
    val spin = rememberInfiniteTransition(label = "welcome")
    val rotation by spin.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "turn",
    )
    val chips by spin.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(3200, easing = LinearEasing)), label = "orbit",
    )
    // Navigation icons switch once rise passes 0.6, when the revealed area reaches 0.36 + 0.64 *
    // 0.6 ≈ 74 % of the height.
    SystemBarsAppearance(lightStatusIcons = true, lightNavigationIcons = rise.value > 0.6f)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .semantics {
                // The polite live region announces the full greeting once, rather than the
                // partially typed letters.
                liveRegion = LiveRegionMode.Polite
                contentDescription = "Hola, $name. Preparando tu espacio de trabajo."
            },
    ) {
        // El degradado se revela de arriba abajo; el saludo queda centrado.
        Box(
            Modifier
                .fillMaxSize()
                .drawWithContent {
                    // El área revelada crece desde el 36 % de la altura hasta cubrirla entera.
                    val h = size.height * (0.36f + 0.64f * rise.value)
                    val ctx = drawContext
                    val saved = ctx.size
                    // Saving before the clip and restoring in finally keeps the clip from leaking
                    // into later drawing, even if drawContent throws; the draw size is put back as
                    // well.
                    ctx.canvas.save()
                    try {
                        // Only the top band is drawn; with rise at 0.5 the band is 0.36 + 0.32 =
                        // 68 % of the height.
                        ctx.transform.clipRect(0f, 0f, size.width, h, ClipOp.Intersect)
                        drawContent()
                    } finally {
                        ctx.canvas.restore()
                        ctx.size = saved
                    }
                },
        ) {
            BrandSceneBox(Modifier.fillMaxSize()) {
                // Clearing semantics here hides the single-letter texts and the subtitle from
                // accessibility, so the outer description is the only announcement.
                Column(
                    Modifier
                        .align(Alignment.Center)
                        .clearAndSetSemantics {},
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Partículas de color orbitando la marca.
                    Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                        Canvas(Modifier.fillMaxSize()) {
                            // With a 96 dp orbit in a 220 dp box, a 16 dp circle reaches 104 dp
                            // from the centre, inside the 110 dp half-width.
                            val r = 96.dp.toPx()
                            val colors = listOf(
                                GaldavikPalette.cyan,
                                GaldavikPalette.yellow,
                                GaldavikPalette.orange,
                                Color.White,
                            )
                            // Four particles sit 90° apart, and the index picks the shape: circle,
                            // rotated square, quarter wedge or ring. With motion off they rest at
                            // 0°, 90°, 180° and 270°; y grows downward, so angles advance
                            // clockwise on screen.
                            colors.forEachIndexed { i, color ->
                                val a = Math.toRadians(
                                    (if (motion) chips else 0f) + i * 90.0,
                                )
                                val p = center + Offset(cos(a).toFloat(), sin(a).toFloat()) * r
                                val s = 16.dp.toPx()
                                when (i) {
                                    0 -> drawCircle(color, radius = s / 2f, center = p)
                                    // Rotating about p turns the square into a diamond without
                                    // moving its centre.
                                    1 -> withTransform({ rotate(45f, pivot = p) }) {
                                        drawRoundRect(
                                            color,
                                            topLeft = Offset(p.x - s / 2f, p.y - s / 2f),
                                            size = Size(s, s),
                                            cornerRadius = CornerRadius(2.dp.toPx()),
                                        )
                                    }
                                    // The bounding box is 2s wide with its top-left at p − s/2, so
                                    // the wedge from 180° to 270° is the upper-left quarter of a
                                    // radius-s circle centred at p + s/2.
                                    2 -> drawArc(
                                        color, startAngle = 180f, sweepAngle = 90f, useCenter = true,
                                        topLeft = Offset(p.x - s / 2f, p.y - s / 2f), size = Size(s * 2f, s * 2f),
                                    )
                                    else -> drawCircle(
                                        color, radius = s / 2f - 1.5.dp.toPx(), center = p,
                                        style = Stroke(3.dp.toPx()),
                                    )
                                }
                            }
                        }
                        // The state lambda supplies the rotation only when motion is on; otherwise
                        // the mark stays at 0°.
                        GaldavikBrandMark(
                            Modifier.size(112.dp),
                            symbolOnly = true,
                            state = { BrandMarkState(if (motion) rotation else 0f) },
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    // Saludo personalizado: "Hola, " seguido del nombre, letra a letra.
                    val full = "Hola, $name"
                    val total = full.length
                    // This counts the fully shown characters; with 10 characters and type at 0.45,
                    // 4.5 truncates to 4, and coerceIn caps it at the total when type reaches 1.
                    val shown = (total * type.value).toInt().coerceIn(0, total)
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        full.forEachIndexed { i, ch ->
                            BasicText(
                                text = ch.toString(),
                                modifier = Modifier.graphicsLayer {
                                    // The character at index shown fades in with the fractional
                                    // part: 4.5 − 4 = 0.5 gives half alpha and a 4 dp drop.
                                    // Earlier characters are opaque and in place, and later ones
                                    // are invisible and 8 dp lower.
                                    val a = if (i < shown) 1f
                                    else if (i == shown) (type.value * total) - shown
                                    else 0f
                                    alpha = a
                                    translationY = 8.dp.toPx() * (1f - a)
                                },
                                style = TextStyle(
                                    color = Color.White,
                                    fontSize = 28.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = Quicksand,
                                ),
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The subtitle depends only on tag, so it appears after typing ends and the
                    // 700 ms pause has passed.
                    BasicText(
                        text = "Preparando tu espacio de trabajo…",
                        modifier = Modifier.graphicsLayer { alpha = tag.value },
                        style = TextStyle(
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = Quicksand,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Iris: un degradado cubre la pantalla y un círculo transparente se abre desde el centro
 * hasta revelar el contenido. La capa es offscreen para que BlendMode.Clear recorte solo esta capa.
 */
@Composable
fun BrandIris(onDone: () -> Unit) {
    // The radius is a fraction from 0 to 1 of half the screen diagonal.
    val radius = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        if (GaldavikMotion.enabled()) {
            radius.animateTo(1f, tween(640, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)))
        }
        // onDone runs after the animation completes, or at once when motion is off; if the effect
        // is cancelled mid-animation, animateTo throws and onDone is not reached.
        onDone()
    }
    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .clearAndSetSemantics {},
    ) {
        val w = size.width
        val h = size.height
        val d = Math.toRadians(65.0)
        val (cs, sn) = cos(d).toFloat() to sin(d).toFloat()
        // Half the extent of the rectangle projected onto the 65° direction puts start and end on
        // lines through opposite corners, so the stops span the whole screen; for 1000×2000 px,
        // (1000·0.423 + 2000·0.906) / 2 ≈ 1118 px.
        val half = (w * cs + h * sn) / 2f
        val center = Offset(w / 2f, h / 2f)
        // Fondo en degradado a 65°.
        drawRect(
            brush = Brush.linearGradient(
                0f to GaldavikPalette.sceneTop,
                0.46f to GaldavikPalette.blue,
                1f to GaldavikPalette.sceneBottom,
                start = center - Offset(cs, sn) * half,
                end = center + Offset(cs, sn) * half,
            ),
        )
        // El círculo transparente crece desde el centro y deja ver el contenido.
        val orb = (Math.hypot(w.toDouble(), h.toDouble()).toFloat() / 2f) * radius.value
        // At radius 0 nothing is cleared, so the first frame fully covers the content; at 1 the
        // circle reaches the corners, clearing the whole layer.
        if (orb > 0f) {
            // Clear sets this layer's pixels to transparent, so the colour is irrelevant; the
            // offscreen strategy limits the hole to this layer instead of the content beneath.
            drawCircle(color = Color.Black, radius = orb, center = center, blendMode = BlendMode.Clear)
        }
    }
}
