/*
 * Draws the attendance screen's main tap target and a faint decorative backdrop with Compose.
 * AttendanceActionCircle reads a MyAttendanceDay's status and nextAction once, and derives the
 * accent colour, label and icon from them; a COMPLETED status outranks any pending action. The
 * same pair decides whether the circle is clickable and what state it announces to accessibility
 * services, and a click hands the day's action unchanged to onStartMark. AttendanceBackdrop stands
 * alone and scales its ovals and wave to whatever size its modifier gives it.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.remote.AttendanceStatus

@Composable
internal fun AttendanceActionCircle(
    day: MyAttendanceDay,
    diameter: Dp,
    onStartMark: ((MyAttendanceMarkStart) -> Unit)?,
) {
    val colors = GaldavikDesignSystem.colors
    val action = day.nextAction
    val status = day.status
    // Precedence runs completed, then pending action, then disabled, so a COMPLETED day that still
    // carries an action gets the completed colour.
    val accent = when {
        status == AttendanceStatus.COMPLETED -> AttendanceVisuals.completed
        action != null -> AttendanceVisuals.color(action.type)
        else -> colors.disabledContent
    }
    // REVIEW_REQUIRED gets its own label only when no action is pending, and other statuses fall
    // back to the uppercased statusLabel. A '\n' splits a label over two lines and is swapped for
    // a space wherever the label is read aloud.
    val label = when {
        status == AttendanceStatus.COMPLETED -> "TURNO\nCOMPLETO"
        action != null -> AttendanceVisuals.actionLabel(action.type)
        status == AttendanceStatus.REVIEW_REQUIRED -> "REQUIERE\nREVISIÓN"
        else -> AttendanceVisuals.statusLabel(status).uppercase()
    }
    val icon = when {
        status == AttendanceStatus.COMPLETED -> AttendanceVisuals.completeIcon
        action != null -> AttendanceVisuals.markIcon(action.type)
        else -> GaldavikIcons.info
    }
    // BREAK_END pulls the gradient's inner stop halfway to black instead of 38% of the way.
    val darkenAmount = if (action?.type == AttendanceMarkType.BREAK_END) 0.50f else 0.38f
    // With no centre or radius given, the gradient is centred on the drawn disc and runs from a
    // darkened centre through the accent to a slightly lightened rim.
    val gradient = Brush.radialGradient(
        colors = listOf(
            lerp(accent, Color.Black, darkenAmount),
            accent,
            lerp(accent, Color.White, 0.12f),
        ),
    )
    // Font scale is only consulted for large circles
    val compactAction = diameter < 240.dp || LocalDensity.current.fontScale > 1.3f
    // Modifier order matters here. The shadow and the faint 8dp outer ring use the full diameter,
    // while the click target, clip, gradient and 2dp ring sit inside the 8dp padding. For example,
    // a 240dp diameter leaves a 224dp visible disc.
    Box(
        modifier = Modifier
            .size(diameter)
            .shadow(12.dp, CircleShape, clip = false)
            .border(8.dp, colors.primary.copy(alpha = 0.055f), CircleShape)
            .padding(8.dp)
            .then(
                if (action != null && status != AttendanceStatus.COMPLETED) {
                    // The circle is clickable only for a pending action on an uncompleted day.
                    // With a null onStartMark it is drawn but disabled, which matches the "not yet
                    // available" state below.
                    Modifier.galdavikClickable(
                        shape = CircleShape,
                        enabled = onStartMark != null,
                        onClickLabel = label.replace('\n', ' '),
                    ) { onStartMark?.invoke(action) }
                } else {
                    // Informational and completed circles get no click handling at all.
                    Modifier
                },
            )
            .clip(CircleShape)
            .background(gradient)
            .border(2.dp, colors.onPrimary, CircleShape)
            .semantics(mergeDescendants = true) {
                contentDescription = label.replace('\n', ' ')
                // These branches mirror the clickable rules above, so the spoken state agrees with
                // whether a tap does anything.
                stateDescription = when {
                    status == AttendanceStatus.COMPLETED -> "Jornada completada. Sin nueva acción."
                    action != null && onStartMark == null -> "Marcación aún no disponible"
                    action != null -> "Requiere verificar ubicación y fotografía"
                    else -> "Informativo"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The canvas fills the padded, circle-clipped box. Highlights centred near its edges
        // therefore show only as partial arcs; at 224dp the top-right one has a radius of about
        // 65dp.
        Canvas(Modifier.matchParentSize()) {
            drawCircle(
                color = lerp(accent, Color.White, 0.38f).copy(alpha = 0.66f),
                radius = size.width * 0.29f,
                center = Offset(size.width * 0.98f, size.height * 0.09f),
            )
            drawCircle(
                color = lerp(accent, Color.White, 0.28f).copy(alpha = 0.62f),
                radius = size.width * 0.28f,
                center = Offset(size.width * 0.02f, size.height * 0.79f),
            )
            // Only completed days get the lighter wave. It runs from 65% height on the left to 85%
            // on the right and closes along the bottom edge.
            if (status == AttendanceStatus.COMPLETED) {
                val wave = Path().apply {
                    moveTo(0f, size.height * 0.65f)
                    cubicTo(
                        size.width * 0.50f,
                        size.height * 0.58f,
                        size.width * 0.58f,
                        size.height * 0.99f,
                        size.width,
                        size.height * 0.85f,
                    )
                    lineTo(size.width, size.height)
                    lineTo(0f, size.height)
                    close()
                }
                drawPath(wave, colors.onPrimary.copy(alpha = 0.15f))
            }
        }
        // compactAction shrinks the inner padding, the icon from 64dp to 48dp and the text from
        // 22sp to 18sp, so the label fits small circles or enlarged fonts.
        Column(
            Modifier.padding(if (compactAction) 16.dp else 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            GaldavikIcon(icon, tint = colors.onPrimary, size = if (compactAction) 48.dp else 64.dp)
            Spacer(Modifier.height(12.dp))
            BasicText(
                text = label,
                style = GaldavikDesignSystem.typography.title.copy(
                    color = colors.onPrimary,
                    fontSize = if (compactAction) 18.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = if (compactAction) 24.sp else 28.sp,
                ),
            )
        }
    }
}

/**
 * Paints two faint ovals and a bottom wave in the primary colour at 4.5% alpha, with every
 * coordinate given as a fraction of the canvas size.
 */
@Composable
internal fun AttendanceBackdrop(modifier: Modifier = Modifier) {
    val accent = GaldavikDesignSystem.colors.primary.copy(alpha = 0.045f)
    Canvas(modifier) {
        // The first oval spans 83% to 123% of the width and the second starts at -18%, so both
        // bleed off the sides and are cut by the canvas bounds.
        drawOval(accent, topLeft = Offset(size.width * 0.83f, size.height * 0.24f), size = Size(size.width * 0.40f, size.height * 0.12f))
        drawOval(accent, topLeft = Offset(-size.width * 0.18f, size.height * 0.53f), size = Size(size.width * 0.38f, size.height * 0.15f))
        val wave = Path().apply {
            moveTo(0f, size.height * 0.97f)
            // Two cubic segments meet at 62% width, and the first one's second control point at
            // 105% height pulls the curve toward the bottom edge.
            cubicTo(size.width * 0.30f, size.height * 0.89f, size.width * 0.37f, size.height * 1.05f, size.width * 0.62f, size.height * 0.97f)
            cubicTo(size.width * 0.80f, size.height * 0.91f, size.width * 0.90f, size.height * 0.90f, size.width, size.height * 0.92f)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        // The wave reuses the ovals' colour, so overlapping shapes simply stack their low alpha.
        drawPath(wave, accent)
    }
}
