/*
 * Renders a card of attendance shortcuts: a two-line header, two tappable rows for correcting a
 * clock mark and justifying an absence, and a right-aligned link to the user's requests. Each row
 * is built by ManagementAction, which draws its badge through LiquidGlassIcon, a set of circles
 * painted on a Canvas with a white glyph on top. The card holds no state and only forwards taps to
 * the three callbacks the caller supplies.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette

/**
 * The caller's modifier comes first in the chain, so its size or placement applies before the
 * card's own clip, tint, border and inner padding.
 */
@Composable
fun AttendanceManagementCard(
    onCorrectMark: () -> Unit,
    onJustifyAbsence: () -> Unit,
    onOpenRequests: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography

    // The clip comes before the background so the faint primary tint fills only the large rounded
    // shape. The border gets the same shape so the outline matches the fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(GaldavikDesignSystem.shapes.large)
            .background(colors.primary.copy(alpha = 0.045f))
            .border(1.dp, colors.primary.copy(alpha = 0.08f), GaldavikDesignSystem.shapes.large)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column {
            BasicText(
                text = "Gestiones de asistencia",
                style = typography.title.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold)
            )
            BasicText(
                text = "Solicitudes y justificaciones",
                style = typography.bodySmall.copy(color = colors.textSecondary)
            )
        }

        // Each action forwards its callback unchanged, and ManagementAction reuses the title as
        // the accessibility click label.
        ManagementAction(
            icon = AttendanceVisuals.clock,
            tint = GaldavikPalette.blue,
            title = "Corregir marcación",
            detail = "Solicitar ajuste de una hora",
            enabled = true,
            onClick = onCorrectMark
        )
        ManagementAction(
            icon = AttendanceVisuals.calendar,
            tint = GaldavikPalette.cyan,
            title = "Justificar ausencia",
            detail = "Presentar motivo y sustento",
            enabled = true,
            onClick = onJustifyAbsence
        )

        // The whole full-width row is the click target, while Arrangement.End pushes the label and
        // arrow to the right edge. The clip and galdavikClickable use the same control shape.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GaldavikDesignSystem.shapes.control)
                .galdavikClickable(
                    shape = GaldavikDesignSystem.shapes.control,
                    role = Role.Button,
                    onClickLabel = "Mis solicitudes",
                    onClick = onOpenRequests
                )
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText(
                "Mis solicitudes",
                style = typography.label.copy(color = colors.primary)
            )
            Box(modifier = Modifier.padding(start = 6.dp)) {
                GaldavikIcon(
                    Icons.Rounded.NorthEast,
                    colors.primary,
                    size = 18.dp
                )
            }
        }
    }
}

@Composable
private fun ManagementAction(
    icon: ImageVector,
    tint: Color,
    title: String,
    detail: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val shape = GaldavikDesignSystem.shapes.card

    // Modifier order matters here. Alpha comes before the clip, so a disabled row fades as a
    // whole, border and content included. Padding comes last, so the 12dp sits inside the
    // bordered, clickable area and the whole row is tappable. The semantics block marks the node
    // disabled only when enabled is false, matching the flag passed to galdavikClickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (!enabled) Modifier.alpha(DISABLED_ALPHA) else Modifier)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border.copy(alpha = 0.5f), shape)
            .galdavikClickable(
                shape = shape,
                enabled = enabled,
                role = Role.Button,
                onClickLabel = title,
                onClick = onClick
            )
            .semantics { if (!enabled) disabled() }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LiquidGlassIcon(icon, tint, 56.dp)
        // weight(1f) gives the text the width left over after the 56dp badge, the 24dp chevron and
        // the 14dp gaps, so long text wraps instead of pushing the chevron out.
        Column(modifier = Modifier.weight(1f)) {
            BasicText(title, style = typography.body.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold))
            BasicText(detail, style = typography.bodySmall.copy(color = colors.textSecondary))
        }
        GaldavikIcon(GaldavikIcons.chevronRight, colors.textPrimary, size = 24.dp)
    }
}

/**
 * Opacity of the entire action row when it is disabled.
 */
private const val DISABLED_ALPHA = 0.55f

@Composable
private fun LiquidGlassIcon(icon: ImageVector, tone: Color, iconSize: Dp) {
    Box(
        modifier = Modifier.size(iconSize),
        contentAlignment = Alignment.Center
    ) {
        // Halo, gradient body, thin rim and a top-left highlight.
        Canvas(modifier = Modifier.matchParentSize()) {
            // s is the shorter side, so every layer stays circular and inside the box even if it
            // is not square. All the sizes below scale with s.
            val s = minOf(size.width, size.height)
            val cx = size.width / 2f
            val cy = size.height / 2f
            drawCircle(
                color = tone.copy(alpha = 0.2f),
                radius = s / 2f,
                center = Offset(cx, cy)
            )
            // The body is 90% of s, so a ring 5% of s wide is left on each side and the 0.2-alpha
            // halo shows there.
            val body = s * 0.9f
            // The gradient centre is shifted left by 0.16s and up by 0.2s, with a radius of 0.8s.
            // It runs from the tone mixed 55% toward white, through the plain tone, to the tone
            // 25% toward black, so the light seems to come from the top-left.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        lerp(tone, Color.White, 0.55f),
                        tone,
                        lerp(tone, Color.Black, 0.25f)
                    ),
                    center = Offset(cx - s * 0.16f, cy - s * 0.2f),
                    radius = s * 0.8f
                ),
                radius = body / 2f,
                center = Offset(cx, cy)
            )
            // The rim is a 1.2dp stroke converted to pixels at the current density and drawn on
            // the body's edge.
            drawCircle(
                color = Color.White.copy(alpha = 0.5f),
                radius = body / 2f,
                center = Offset(cx, cy),
                style = Stroke(width = 1.2.dp.toPx())
            )
            // The highlight is 0.46s wide and 0.22s tall. For a 56dp badge it is about 25.8 by
            // 12.3dp, starting 15.1dp left of and 22.4dp above the centre. That keeps it inside
            // the 25.2dp body radius, a little left of centre.
            drawOval(
                color = Color.White.copy(alpha = 0.42f),
                topLeft = Offset(cx - s * 0.27f, cy - s * 0.4f),
                size = Size(s * 0.46f, s * 0.22f)
            )
        }
        // The glyph is declared after the Canvas, so it draws on top. At 0.48 of iconSize, a 56dp
        // badge gets a glyph of about 26.9dp.
        GaldavikIcon(
            icon,
            Color.White,
            size = iconSize * 0.48f
        )
    }
}
