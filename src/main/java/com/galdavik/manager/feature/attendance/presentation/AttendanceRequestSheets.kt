/*
 * Renders the two summary views of an attendance request: a bottom confirmation sheet shown before
 * sending, and the content shown once the request is sent. Both views pass the same list of
 * RequestSummaryRow items to a shared private card, which draws one icon, label and value line per
 * item. The confirmation sheet stacks a dimmed scrim and a slide-up panel, both driven by one
 * visible flag, and reports the user's choice only through the onBack and onConfirm callbacks. The
 * sent content shows retry and skip buttons only when their callbacks are given. While the
 * retrying flag is true, the buttons that leave or skip are disabled.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Description
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikMessage
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion

/**
 * Draws the rows inside one bordered card. When filled is true the background is the plain surface
 * color; otherwise it is a faint primary tint at 4.5% alpha. An empty list still draws the card,
 * with only its 6dp vertical padding and no rows.
 */
@Composable
private fun RequestSummaryCard(
    rows: List<RequestSummaryRow>,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Column(
        modifier
            .fillMaxWidth()
            .clip(GaldavikDesignSystem.shapes.card)
            .background(if (filled) colors.surface else colors.primary.copy(alpha = 0.045f))
            .border(1.dp, colors.primary.copy(alpha = 0.1f), GaldavikDesignSystem.shapes.card)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // A divider goes before every row except the first, so n rows get n-1 dividers, for
        // example two lines for three rows.
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.border.copy(alpha = 0.6f)),
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Circular badge 40dp across, filled with the row tint at 14% alpha. The icon
                // inside uses the full tint, so it stands out against its own washed-out color.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(row.tint.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    GaldavikIcon(row.icon, row.tint, size = 22.dp)
                }
                // weight(1f) gives the text column all the width left after the 40dp badge and the
                // 14dp gap, so long labels wrap instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    BasicText(
                        row.label,
                        style = typography.bodySmall.copy(color = colors.textSecondary),
                    )
                    BasicText(
                        row.value,
                        style = if (row.emphasized) {
                            typography.title.copy(
                                color = colors.primary,
                                fontWeight = FontWeight.Bold,
                            )
                        } else {
                            typography.body.copy(
                                color = colors.textPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Full-screen overlay for confirming a request. When visible, a dimmed scrim fades in over
 * everything, and a panel slides up from the bottom with the summary card, the notice and two
 * buttons. Volver and a release on the scrim both call onBack, and Enviar solicitud calls
 * onConfirm. The composable never changes visible itself, so the caller must hide it in response
 * to these callbacks.
 */
@Composable
fun AttendanceConfirmSheet(
    visible: Boolean,
    rows: List<RequestSummaryRow>,
    notice: String,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // The outer Box fills the screen so the scrim can cover it and the panel can align to the
    // bottom. The scrim and the panel use separate AnimatedVisibility blocks, so the scrim only
    // fades while the panel slides.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(GaldavikMotion.fade(280)),
            exit = fadeOut(GaldavikMotion.fade(200)),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.38f))
                    // Scrim swallows touches and dismisses the sheet when tapped.
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // Every change is consumed in the Initial pass, before any later
                                // pass sees it. Only a Release event triggers onBack, so pressing
                                // and holding on the scrim does nothing until the finger lifts.
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                event.changes.forEach { it.consume() }
                                if (event.type == PointerEventType.Release) {
                                    onBack()
                                }
                            }
                        }
                    },
            )
        }
        // The slide lambdas return the full height (it), so the panel starts and ends its slide
        // entirely below the bottom edge. The exit fade takes 150ms, shorter than the default used
        // on enter, so the panel fades out quickly while it slides down.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = (slideInVertically(GaldavikMotion.smooth()) { it } + fadeIn(GaldavikMotion.fade())),
            exit = (slideOutVertically(GaldavikMotion.smooth()) { it } + fadeOut(GaldavikMotion.fade(150))),
        ) {
            // widthIn(max = 560.dp) comes before fillMaxWidth, so on wide screens the panel stops
            // at 560dp and stays centered by the BottomCenter alignment.
            Column(
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .background(colors.surface)
                    .drawBehind {
                        // The accent wedge starts at 62% of the width on the top edge and curves
                        // down to the right edge at 9% of the height. It then closes along the
                        // right edge back to the top-right corner. For a 400 by 500 panel, it runs
                        // from (248, 0) to (400, 45).
                        val accent = Path().apply {
                            moveTo(size.width * 0.62f, 0f)
                            cubicTo(
                                size.width * 0.78f, size.height * 0.02f,
                                size.width * 0.90f, size.height * 0.07f,
                                size.width, size.height * 0.09f,
                            )
                            lineTo(size.width, 0f)
                            close()
                        }
                        drawPath(accent, colors.accent.copy(alpha = 0.14f))
                        // A smaller wedge, from 74% of the width down to 5% of the height. It is
                        // drawn after the accent, so it sits on top of the accent's corner.
                        val support = Path().apply {
                            moveTo(size.width * 0.74f, 0f)
                            cubicTo(
                                size.width * 0.85f, size.height * 0.015f,
                                size.width * 0.94f, size.height * 0.04f,
                                size.width, size.height * 0.05f,
                            )
                            lineTo(size.width, 0f)
                            close()
                        }
                        drawPath(support, colors.primary.copy(alpha = 0.12f))
                    }
                    // Keeps touches on the sheet from reaching the scrim below. Read in the Main
                    // pass, which reaches the sheet after its buttons have seen each change.
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent(PointerEventPass.Main).changes.forEach { it.consume() }
                            }
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Centered bar 40 by 4dp in the border color. align(CenterHorizontally) overrides
                // the Column's Start alignment for this child only.
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(width = 40.dp, height = 4.dp)
                        .clip(CircleShape)
                        .background(colors.border),
                )
                Column {
                    BasicText(
                        "Confirmar solicitud",
                        style = typography.title.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold),
                    )
                    BasicText(
                        "Revisa la información antes de enviar.",
                        style = typography.body.copy(color = colors.textSecondary),
                    )
                }
                // filled is left false here, so the card keeps the faint primary tint against the
                // sheet surface.
                RequestSummaryCard(rows)
                GaldavikMessage(notice)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight(1f), so they split the row equally. Volver runs the
                    // same onBack as a release on the scrim.
                    GaldavikSecondaryButton("Volver", onBack, Modifier.weight(1f))
                    GaldavikPrimaryButton(
                        "Enviar solicitud",
                        onConfirm,
                        Modifier.weight(1f),
                        leadingIcon = Icons.AutoMirrored.Rounded.Send,
                    )
                }
                // Adds 4dp below the buttons on top of the panel's 12dp vertical padding.
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/**
 * Centered column that confirms a request was sent, showing an under-review badge and the same
 * summary rows in a filled card. It adds optional actions: a warning appears when pendingNotice is
 * not null, and the retry and skip buttons exist only when onRetry and onSkip are given. While
 * retrying is true, every button except retry is disabled, so the user cannot navigate away or
 * skip mid-retry.
 */
@Composable
fun AttendanceSentContent(
    rows: List<RequestSummaryRow>,
    notice: String,
    pendingNotice: String?,
    retrying: Boolean,
    onOpenRequests: () -> Unit,
    onDone: () -> Unit,
    onRetry: (() -> Unit)? = null,
    onSkip: (() -> Unit)? = null,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LiquidGlassSphere(
            tone = colors.primary,
            icon = Icons.AutoMirrored.Rounded.Send,
            modifier = Modifier.padding(top = 8.dp),
            size = 150.dp,
        )
        BasicText(
            "Solicitud enviada",
            style = typography.display.copy(
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
        )
        BasicText(
            "Recibimos tu solicitud correctamente.",
            style = typography.body.copy(color = colors.textSecondary, textAlign = TextAlign.Center),
        )
        Row(
            Modifier
                .clip(GaldavikDesignSystem.shapes.pill)
                .background(colors.primary.copy(alpha = 0.1f))
                .padding(horizontal = 18.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GaldavikIcon(AttendanceVisuals.clock, colors.primary, size = 22.dp)
            BasicText(
                "En revisión",
                style = typography.label.copy(color = colors.primary, fontWeight = FontWeight.Bold),
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(GaldavikDesignSystem.shapes.large)
                .background(colors.primary.copy(alpha = 0.04f))
                .border(1.dp, colors.primary.copy(alpha = 0.08f), GaldavikDesignSystem.shapes.large)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                "Resumen de la solicitud",
                style = typography.body.copy(
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                ),
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            // filled = true puts a surface-colored card inside the tinted summary container, so
            // the two layers stay distinct.
            RequestSummaryCard(rows, filled = true)
        }
        // A null pendingNotice shows no warning message at all, rather than an empty one.
        pendingNotice?.let {
            GaldavikMessage(it, tone = GaldavikTone.Warning)
        }
        GaldavikMessage(notice)
        // The retry button exists only when onRetry is given. It receives retrying as its loading
        // flag, so the same boolean drives the spinner here and disables the other buttons.
        onRetry?.let {
            GaldavikPrimaryButton(
                text = "Reintentar sustento",
                onClick = it,
                loading = retrying,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Disabled while retrying, like the two buttons below it, so the user cannot open the
        // request list while a retry is running.
        GaldavikPrimaryButton(
            "Ver mis solicitudes",
            onOpenRequests,
            Modifier.fillMaxWidth(),
            enabled = !retrying,
            leadingIcon = Icons.Rounded.Description,
            trailingIcon = GaldavikIcons.forward,
        )
        GaldavikSecondaryButton(
            "Volver a Mis marcaciones",
            onDone,
            Modifier.fillMaxWidth(),
            enabled = !retrying,
        )
        // The skip button appears only when onSkip is given, and is disabled during a retry like
        // the navigation buttons.
        onSkip?.let {
            GaldavikSecondaryButton(
                text = "Omitir sustento pendiente",
                onClick = it,
                modifier = Modifier.fillMaxWidth(),
                enabled = !retrying,
            )
        }
    }
}
