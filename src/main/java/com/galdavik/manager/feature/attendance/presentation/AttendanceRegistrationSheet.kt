/*
 * Renders the attendance registration sheet body from an AttendanceRegistrationState. The current
 * step picks the title, accent colour and icon, the detail text goes under the title, and an
 * animated indeterminate bar shows while the state is busy. A recovery value adds a primary button
 * that calls onClose for Close and onRecover for every other value. A settings target adds a
 * button that tries to open the device GPS settings and shows an error line when that call returns
 * false.
 */
package com.galdavik.manager.feature.attendance.presentation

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem

@Composable
internal fun AttendanceRegistrationContent(
    state: AttendanceRegistrationState,
    onRecover: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val context = LocalContext.current
    val settingsRequest = state.settings
    // The flag is keyed on the settings target, so it resets to false whenever the target changes
    // but survives recomposition while the target stays the same.
    val settingsMessage = remember(settingsRequest) { mutableStateOf(false) }
    // This when has no else branch, so adding a new step value stops compilation until a title is
    // given for it.
    val title = when (state.step) {
        AttendanceRegistrationStep.Uploading -> "Subiendo fotografía"
        AttendanceRegistrationStep.Preparing -> "Preparando registro"
        AttendanceRegistrationStep.Confirming -> "Registrando marcación"
        AttendanceRegistrationStep.Reconciling -> "Verificando resultado"
        AttendanceRegistrationStep.Refreshing -> "Actualizando asistencia"
        AttendanceRegistrationStep.Registered -> "Marcación registrada"
        AttendanceRegistrationStep.Failed -> "Revisa el registro de asistencia"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .semantics(mergeDescendants = false) {
                paneTitle = "Registro de asistencia"
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Registered and Failed get their own colours, and every in-progress step shares the
        // primary colour.
        val accent = when (state.step) {
            AttendanceRegistrationStep.Registered -> AttendanceVisuals.completed
            AttendanceRegistrationStep.Failed -> colors.warning
            else -> colors.primary
        }
        // Each clip, background and padding group paints a circle and then insets it by 7dp on
        // every side. That gives an 88dp ring at 12% alpha, a 74dp ring at 22% alpha and a solid
        // 60dp disc holding the 34dp icon.
        Box(
            Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.12f))
                .padding(7.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.22f))
                .padding(7.dp)
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            GaldavikIcon(
                icon = when (state.step) {
                    AttendanceRegistrationStep.Registered -> GaldavikIcons.check
                    AttendanceRegistrationStep.Failed -> GaldavikIcons.error
                    else -> AttendanceVisuals.location
                },
                tint = Color.White,
                size = 34.dp,
            )
        }
        BasicText(
            title,
            style = typography.subtitle.copy(
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
            ),
        )
        BasicText(
            state.detail,
            style = typography.bodySmall.copy(
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
            ),
        )
        // The bar depends only on busy, so it can appear together with a recovery button.
        if (state.busy) RegistrationProgress()
        // The label is chosen by an exhaustive when, so every recovery value needs its own text.
        state.recovery?.let { recovery ->
            GaldavikPrimaryButton(
                text = when (recovery) {
                    AttendanceRegistrationRecovery.Continue -> "Reintentar proceso"
                    AttendanceRegistrationRecovery.RetryPhoto -> "Reintentar envío de la foto"
                    AttendanceRegistrationRecovery.Reconcile -> "Consultar resultado"
                    AttendanceRegistrationRecovery.SameRequest -> "Resolver con la misma solicitud"
                    AttendanceRegistrationRecovery.Retake -> "Tomar otra foto"
                    AttendanceRegistrationRecovery.RefreshWorkday -> "Actualizar jornada"
                    AttendanceRegistrationRecovery.RefreshCurrent -> "Actualizar asistencia"
                    AttendanceRegistrationRecovery.Close -> "Listo"
                },
                onClick = if (recovery == AttendanceRegistrationRecovery.Close) onClose else onRecover,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only the photo retry offers a way out, and that button closes the sheet through
            // onClose.
            if (recovery == AttendanceRegistrationRecovery.RetryPhoto) {
                GaldavikSecondaryButton("Cancelar marcación", onClose, Modifier.fillMaxWidth())
            }
        }
        settingsRequest?.let { target ->
            val openSettings = remember(settingsMessage, context, target) {
                {
                    // The open call's result is negated: false, meaning the settings could not be
                    // opened, shows the error text, and a later successful open hides it again.
                    settingsMessage.value = !context.openAttendanceGpsSettings(target)
                }
            }
            GaldavikSecondaryButton("Abrir ajustes", openSettings, Modifier.fillMaxWidth())
            if (settingsMessage.value) {
                BasicText(
                    "No pudimos abrir los ajustes del dispositivo.",
                    style = typography.bodySmall.copy(color = colors.error),
                )
            }
        }
        // When recovery is Close, the primary button already reads "Listo", so this check avoids
        // showing two close buttons.
        if (state.step == AttendanceRegistrationStep.Registered && state.recovery != AttendanceRegistrationRecovery.Close) {
            GaldavikSecondaryButton("Listo", onClose, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun RegistrationProgress() {
    val colors = GaldavikDesignSystem.colors
    // progress rises linearly from 0 to 1 over 1100ms and starts again at 0 each cycle.
    val transition = rememberInfiniteTransition("Attendance registration")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1_100, easing = LinearEasing)),
        label = "Registration progress",
    )
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .semantics {
                // Reported as indeterminate because the animation is not tied to any real amount
                // of work done.
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
    ) {
        val y = size.height / 2f
        // Using the canvas height as the stroke width with round caps makes the track a pill that
        // fills the whole 6dp strip.
        drawLine(colors.track, Offset(0f, y), Offset(size.width, y), size.height, StrokeCap.Round)
        // Segment 30% wide that slides in from the left edge and out past the right edge.
        val start = (size.width * 1.3f * progress - size.width * 0.3f).coerceAtLeast(0f)
        // Worked example with width 100: progress 0 gives start 0 and end 0, so nothing is
        // visible. Progress 0.5 gives 35 to 65. Progress 1 gives start 100 and an end of 130
        // clamped to 100, so the segment has fully left the bar.
        val end = (size.width * 1.3f * progress).coerceAtMost(size.width)
        drawLine(colors.primary, Offset(start, y), Offset(end, y), size.height, StrokeCap.Round)
    }
}
