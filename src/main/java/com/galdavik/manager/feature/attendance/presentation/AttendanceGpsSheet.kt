/*
 * Renders the body of a location-check sheet for attendance marking, picking the title, body text,
 * a round medallion and the controls from the current AttendanceGpsState. Nothing is drawn for
 * Hidden or Accepted. While the state is Reading, Validating or RequestPermission it shows a
 * progress bar and a spinner. For Failed it shows one primary button whose label and callback both
 * come from the failure's action, plus optional settings, report and exit buttons. Every user
 * choice goes back to the caller through the passed callbacks, and the only local state is whether
 * opening the device settings failed.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSpinner
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem

@Composable
internal fun AttendanceGpsContent(
    state: AttendanceGpsState,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onRefreshWorkday: () -> Unit,
    onUpdateContext: () -> Unit,
    onReport: () -> Unit,
    onBackFromReport: () -> Unit,
) {
    // Hidden and Accepted produce no content at all, so the caller gets an empty sheet body for
    // those two states.
    if (state == AttendanceGpsState.Hidden || state is AttendanceGpsState.Accepted) return
    val colors = GaldavikDesignSystem.colors
    val spacing = GaldavikDesignSystem.spacing
    // The context is read here because the settings click handler runs outside composition, where
    // LocalContext cannot be read. The flag below is keyed on state, so any new state clears the
    // settings hint.
    val context = LocalContext.current
    // Set when the device settings screen could not be opened.
    val settingsMessage = remember(state) { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(16.dp)
            .semantics {
                // paneTitle names the sheet for accessibility services, and the Polite live region
                // lets screen readers announce text changes without interrupting.
                paneTitle = "Verificación de ubicación"
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GpsMedallion(state)
        // The title is checked in order. Failed defers to the problem's heading, so an Outside
        // problem shows "Estás fuera de la sede autorizada". Any state not matched, such as
        // Hidden, gets an empty string.
        BasicText(when {
            state == AttendanceGpsState.Reading || state == AttendanceGpsState.Validating || state is AttendanceGpsState.RequestPermission -> "Verificando ubicación"
            state is AttendanceGpsState.Accepted -> "Ubicación aceptada"
            state is AttendanceGpsState.ReportPending -> "Reportar un problema"
            state is AttendanceGpsState.Failed -> state.problem.title()
            else -> ""
        }, Modifier.fillMaxWidth(), GaldavikDesignSystem.typography.subtitle.copy(color = colors.textPrimary, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center))
        BasicText(when {
            state == AttendanceGpsState.Reading || state == AttendanceGpsState.Validating || state is AttendanceGpsState.RequestPermission -> "Comprobando que te encuentras en la sede autorizada."
            state is AttendanceGpsState.Accepted -> "Tu ubicación quedó validada para esta marcación. Falta la fotografía."
            // A failure's body text is the message carried in the state rather than a fixed
            // string, so its wording comes from whoever built the Failed value.
            state is AttendanceGpsState.Failed -> state.message
            state is AttendanceGpsState.ReportPending -> "El reporte estará disponible próximamente. No se ha enviado ninguna incidencia ni se ha registrado una marcación."
            else -> ""
        }, Modifier.fillMaxWidth(), GaldavikDesignSystem.typography.body.copy(color = colors.textSecondary, textAlign = TextAlign.Center))
        Spacer(Modifier.height(spacing.xs))
        // Progress is shown for exactly the three states that also get the "Verificando ubicación"
        // title.
        if (state == AttendanceGpsState.Reading || state == AttendanceGpsState.Validating || state is AttendanceGpsState.RequestPermission) {
            GpsProgress(state)
        } else if (state is AttendanceGpsState.Failed) {
            // The label and the callback come from two separate whens on the same action, so both
            // must be changed together. For example, UpdateContext gives "Actualizar contexto"
            // wired to onUpdateContext, while any action not listed gives "Reintentar ubicación"
            // wired to onRetry.
            GaldavikPrimaryButton(when (state.action) {
                AttendanceGpsAction.RefreshWorkday -> "Actualizar jornada"
                AttendanceGpsAction.UpdateContext -> "Actualizar contexto"
                AttendanceGpsAction.Close -> "Salir"
                else -> "Reintentar ubicación"
            }, when (state.action) {
                AttendanceGpsAction.RefreshWorkday -> onRefreshWorkday
                AttendanceGpsAction.UpdateContext -> onUpdateContext
                AttendanceGpsAction.Close -> onDismiss
                else -> onRetry
            }, Modifier.fillMaxWidth())
            // The settings button appears only when the failure carries a non-null settings value,
            // and that value is handed to openAttendanceGpsSettings.
            state.settings?.let {
                GaldavikSecondaryButton("Abrir ajustes", {
                    // The call reports whether the settings screen opened. A false result sets the
                    // flag that shows the hint text below, and a later successful open hides it
                    // again.
                    settingsMessage.value = !context.openAttendanceGpsSettings(it)
                }, Modifier.fillMaxWidth())
            }
            if (settingsMessage.value) BasicText("Abre los ajustes de ubicación del dispositivo para continuar.", style = GaldavikDesignSystem.typography.bodySmall.copy(color = colors.textSecondary))
            if (state.canReport) GaldavikSecondaryButton("Reportar un problema", onReport, Modifier.fillMaxWidth())
            // When the primary button already exits through Close, this stops a second "Salir"
            // button from appearing.
            if (state.action != AttendanceGpsAction.Close) GaldavikSecondaryButton("Salir", onDismiss, Modifier.fillMaxWidth())
        } else if (state is AttendanceGpsState.ReportPending) {
            // While a report is pending, the only control is the one that returns to the
            // verification view.
            GaldavikSecondaryButton("Volver a la verificación", onBackFromReport, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun GpsMedallion(state: AttendanceGpsState) {
    val colors = GaldavikDesignSystem.colors
    val accepted = state is AttendanceGpsState.Accepted
    val failure = state is AttendanceGpsState.Failed
    // The accent is chosen in priority order: Accepted uses the completed colour, Failed uses the
    // error colour, and every other state uses the primary colour.
    val accent = if (accepted) AttendanceVisuals.completed else if (failure) colors.error else colors.primary
    // The outer 88dp circle is the accent at 13% alpha. The 9dp padding leaves a 70dp solid inner
    // disc, which shows as a tinted ring around it.
    Box(Modifier.size(88.dp).clip(CircleShape).background(accent.copy(alpha = .13f)).padding(9.dp), Alignment.Center) {
        Box(Modifier.fillMaxSize().clip(CircleShape).background(accent), Alignment.Center) {
            Canvas(Modifier.matchParentSize()) {
                // The two translucent highlight circles are placed partly outside the disc and
                // clipped by it. On the 70dp disc, the first has a 28dp radius centred at (66.5,
                // 63) near the bottom-right edge, and the second has a 24.5dp radius near the
                // top-left.
                drawCircle(Color.White.copy(alpha = .13f), size.width * .4f, Offset(size.width * .95f, size.height * .9f))
                drawCircle(Color.White.copy(alpha = .1f), size.width * .35f, Offset(size.width * .05f, size.height * .13f))
            }
            GaldavikIcon(if (accepted) GaldavikIcons.check else if (failure) GaldavikIcons.error else AttendanceVisuals.location, colors.onPrimary, size = 32.dp)
        }
    }
}

@Composable
private fun GpsProgress(state: AttendanceGpsState) {
    val colors = GaldavikDesignSystem.colors
    // Accessibility services are told the progress is indeterminate, so the fixed fill inside
    // describes the stage and not a measured amount.
    Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(colors.track).semantics { progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate }) {
        // The fill marks the stage, covering 72% of the track while Validating and 32% while
        // reading or waiting for permission.
        Box(Modifier.fillMaxWidth(if (state == AttendanceGpsState.Validating) .72f else .32f).height(4.dp).clip(CircleShape).background(colors.primary))
    }
    GaldavikSpinner(colors.primary)
    // Validating is matched by equality and RequestPermission by type. Reading, and any other
    // state passed in, falls through to the "Obteniendo" text.
    BasicText(when (state) {
        AttendanceGpsState.Validating -> "Verificando ubicación con GALDAVIK…"
        is AttendanceGpsState.RequestPermission -> "Esperando permiso de ubicación precisa…"
        else -> "Obteniendo ubicación precisa…"
    }, style = GaldavikDesignSystem.typography.bodySmall.copy(color = colors.textSecondary, textAlign = TextAlign.Center))
}

/**
 * Maps each problem to the heading used for Failed states. Inaccurate and Uncertain share one
 * heading, as do PermissionDenied and Forbidden. Any problem not listed falls back to the generic
 * "No pudimos verificar tu ubicación".
 */
private fun AttendanceGpsProblem.title(): String = when (this) {
    AttendanceGpsProblem.Approximate -> "Necesitamos ubicación precisa"
    AttendanceGpsProblem.Inaccurate,
    AttendanceGpsProblem.Uncertain -> "Necesitamos una ubicación más precisa"
    AttendanceGpsProblem.Stale -> "Revisa la fecha de la ubicación"
    AttendanceGpsProblem.Disabled -> "Activa tu ubicación"
    AttendanceGpsProblem.PermissionDenied,
    AttendanceGpsProblem.Forbidden -> "Permisos insuficientes"
    AttendanceGpsProblem.Outside -> "Estás fuera de la sede autorizada"
    AttendanceGpsProblem.Connectivity -> "No pudimos conectar"
    AttendanceGpsProblem.ContextChanged -> "El contexto cambió"
    AttendanceGpsProblem.WorkdayChanged -> "Tu jornada cambió"
    AttendanceGpsProblem.MarkInterval -> "Aún es pronto para volver a marcar"
    AttendanceGpsProblem.NotConfigured -> "Perímetro de sede no disponible"
    else -> "No pudimos verificar tu ubicación"
}
