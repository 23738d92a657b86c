/*
 * Renders the detail of one of the user's own attendance requests, either a punch correction or an
 * absence justification, from a MyAttendanceRequestDetailState supplied by the caller, with user
 * actions sent to MyAttendanceRequestDetailViewModel. The main composable picks one body by
 * precedence: blocked access, loading, error, correction, then absence. For a loaded request,
 * plain helper functions turn the response into DetailRowData lists for FactsCard and into Outcome
 * values for OutcomePanel. Absence requests can also show EvidenceCard, which lists pending image
 * drafts and drives attach, retry, remove and skip through the view model; skipping goes through a
 * confirmation dialog owned by the screen. Unreadable date and time strings are shown as "—".
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FormatListBulleted
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikDialog
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikMessage
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceDecisionResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestState
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Shared formatter for workday and absence dates: day without a leading zero, month abbreviated in
 * attendanceMarksLocale, four-digit year.
 */
private val detailDate = DateTimeFormatter.ofPattern("d MMM yyyy", attendanceMarksLocale)

/**
 * Label for the event a correction asks to change, shown in the "Evento" fact row. The when has no
 * else, so adding an AttendanceMarkType constant breaks compilation until a label is added here.
 */
private fun AttendanceMarkType.eventLabel(): String = when (this) {
    AttendanceMarkType.CLOCK_IN -> "Entrada"
    AttendanceMarkType.BREAK_START -> "Inicio de refrigerio"
    AttendanceMarkType.BREAK_END -> "Fin de refrigerio"
    AttendanceMarkType.CLOCK_OUT -> "Salida"
}

/**
 * Heading for the recognized time in an approved and regularized correction; the caller appends a
 * colon, so CLOCK_OUT gives "Salida reconocida:".
 */
private fun AttendanceMarkType.recognizedLabel(): String = when (this) {
    AttendanceMarkType.CLOCK_IN -> "Entrada reconocida"
    AttendanceMarkType.BREAK_START -> "Inicio de refrigerio reconocido"
    AttendanceMarkType.BREAK_END -> "Regreso reconocido"
    AttendanceMarkType.CLOCK_OUT -> "Salida reconocida"
}

/**
 * Title and the back button are always shown; between them exactly one body is emitted, chosen by
 * the if/else chain in the order of its branches, so blocked access hides even a loaded request.
 */
@Composable
internal fun MyAttendanceRequestDetailScreen(
    state: MyAttendanceRequestDetailState,
    viewModel: MyAttendanceRequestDetailViewModel,
    onBack: () -> Unit,
    onUpdateContext: () -> Unit
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // Skip-confirmation visibility lives only in this composable; the view model learns of a skip
    // only when the dialog is confirmed.
    var showSkipDialog by remember { mutableStateOf(false) }
    // Either flag counts as busy; the same combination is computed again inside EvidenceCard, so
    // the two must be kept in step.
    val attachingNow = state.attaching || state.addingDocument
    // Pickers are created here, outside the LazyColumn, and passed down into EvidenceCard; every
    // document they deliver goes to viewModel.addDocument.
    val pickers = rememberEvidencePickers(3, attachingNow) { viewModel.addDocument(it) }
    Box(Modifier.fillMaxSize().background(colors.background)) {
        // widthIn(max = 560.dp) before fillMaxWidth caps the list at 560dp on wide screens, and
        // TopCenter keeps it centered; on narrow screens it takes the full width minus the 16dp
        // side padding.
        LazyColumn(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items use fixed string keys; "facts" and "outcome" appear in both request branches,
            // but only one branch runs per composition, so keys never collide.
            item("title") {
                BasicText(
                    text = "Detalle de solicitud",
                    modifier = Modifier.padding(top = 8.dp),
                    style = typography.display.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold)
                )
            }
            // Copied to local vals so the null checks below smart-cast them inside the item
            // lambdas.
            val correction = state.correction
            val absence = state.absence
            // Loading access is grouped with Ready so the loading flag, not the access value,
            // decides what is shown while access is being resolved.
            if (state.access != MyRequestsAccess.Ready && state.access != MyRequestsAccess.Loading) {
                item("blocked") {
                    // The else arm covers SessionLost and any other non-Ready, non-Loading value.
                    val reason = when (state.access) {
                        MyRequestsAccess.NoWorkplace -> "Solicitud no disponible"
                        MyRequestsAccess.Forbidden -> "Acceso no disponible"
                        else -> "Tu sesión expiró"
                    }
                    // state.message is passed as the block's supporting text, so the reason it
                    // shows comes from the state rather than from this when.
                    GaldavikStateBlock(GaldavikIcons.lock, reason, state.message)
                    // A lost session gets no retry button; every other blocked case can re-query
                    // through onUpdateContext.
                    if (state.access != MyRequestsAccess.SessionLost) {
                        Spacer(Modifier.height(12.dp))
                        GaldavikSecondaryButton(
                            "Volver a consultar",
                            onUpdateContext,
                            Modifier.fillMaxWidth()
                        )
                    }
                }
            } else if (state.loading) {
                // Loading shows the prebuilt loadingSkeleton content instead of any request data.
                item("loading", content = ComposableSingletonsMyAttendanceRequestDetailScreen.loadingSkeleton)
            } else if (state.error != null) {
                // Reached only with usable access and loading finished; retry is delegated to
                // viewModel.retry.
                item("error") {
                    GaldavikMessage(state.error, tone = GaldavikTone.Error)
                    Spacer(Modifier.height(8.dp))
                    GaldavikSecondaryButton(
                        "Reintentar",
                        onClick = viewModel::retry,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            } else if (correction != null) {
                // If both a correction and an absence were present, the correction wins and the
                // absence is ignored.
                item("facts") { FactsCard(correctionRows(correction)) }
                item("outcome") { OutcomePanel(correctionOutcome(correction)) }
            } else if (absence != null) {
                item("facts") { FactsCard(absenceRows(absence)) }
                item("outcome") { OutcomePanel(absenceOutcome(absence)) }
                // Evidence is offered only for absences, and only when there is something to show:
                // pending drafts, permission to attach, or an attach error.
                if (state.pending.isNotEmpty() || state.canAttach || state.attachError != null) {
                    item("evidence") {
                        EvidenceCard(
                            state = state,
                            model = viewModel,
                            pickers = pickers,
                            onSkip = { showSkipDialog = true }
                        )
                    }
                }
            }
            // The back button ends the list in every state, including blocked and error states.
            item("back") {
                GaldavikPrimaryButton(
                    "Volver a Mis solicitudes",
                    onBack,
                    Modifier.fillMaxWidth()
                )
            }
            // bottomSpacer ends the list after the back button.
            item("bottom", content = ComposableSingletonsMyAttendanceRequestDetailScreen.bottomSpacer)
        }
        // The dialog sits in the Box, outside the LazyColumn, so whether it shows depends only on
        // showSkipDialog and not on which list items are composed.
        GaldavikDialog(
            visible = showSkipDialog,
            onDismissRequest = { showSkipDialog = false }
        ) {
            // The text tells the user that only the local pending images are discarded; the
            // registered request is not changed.
            BasicText(
                "¿Omitir el sustento pendiente?",
                style = typography.subtitle.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold)
            )
            Spacer(Modifier.height(8.dp))
            BasicText(
                "Tu solicitud ya está registrada y no cambia. Se borrarán de este dispositivo las imágenes pendientes. Mientras siga En revisión podrás adjuntar otras desde aquí.",
                style = typography.body.copy(color = colors.textSecondary)
            )
            Spacer(Modifier.height(16.dp))
            // Cancel and Omitir share the row equally through weight(1f).
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                GaldavikSecondaryButton(
                    "Cancelar",
                    { showSkipDialog = false },
                    Modifier.weight(1f)
                )
                // The dialog is closed before skipPending runs; Cancel and dismissing only close
                // it.
                GaldavikPrimaryButton(
                    "Omitir",
                    { showSkipDialog = false; viewModel.skipPending() },
                    Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * The card's busy flag mirrors attachingNow from the screen; it hides remove actions and disables
 * source buttons and skip while an upload or document add is running.
 */
@Composable
private fun EvidenceCard(
    state: MyAttendanceRequestDetailState,
    model: MyAttendanceRequestDetailViewModel,
    pickers: EvidencePickers,
    onSkip: () -> Unit
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val busy = state.attaching || state.addingDocument
    // A 4.5% primary tint on the card sets the evidence block apart from the neutral facts card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GaldavikDesignSystem.shapes.card)
            .background(colors.primary.copy(alpha = 0.045f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Column {
            BasicText(
                "Sustento",
                style = typography.subtitle
                    .copy(color = colors.textPrimary, fontWeight = FontWeight.Bold)
            )
            // The subtitle tells whether images are still waiting to be attached or whether new
            // ones may be added while the request is under review.
            BasicText(
                if (state.pending.isNotEmpty()) {
                    "Solicitud registrada. Faltan imágenes por adjuntar desde este dispositivo."
                } else {
                    "Solicitud registrada. Puedes adjuntar imágenes mientras siga En revisión."
                },
                style = typography.bodySmall.copy(color = colors.textSecondary)
            )
        }
        // One row per pending draft, in list order. The status line reads the single global
        // attaching flag, so during an upload every row shows "Subiendo…" at once.
        state.pending.forEach { draft ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(GaldavikDesignSystem.shapes.control)
                    .background(colors.surface)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                GaldavikIcon(Icons.Rounded.AttachFile, tint = colors.primary, size = 24.dp)
                Column(Modifier.weight(1f)) {
                    BasicText(
                        draft.name,
                        style = typography.label
                            .copy(color = colors.textPrimary, fontWeight = FontWeight.Bold),
                        maxLines = 1
                    )
                    BasicText(
                        if (state.attaching) "Subiendo…" else "Pendiente de adjuntar",
                        style = typography.bodySmall.copy(color = colors.textSecondary)
                    )
                }
                // The remove action is hidden while an upload or pick is in progress
                if (!busy) {
                    // A 44dp circular target around a 20dp icon; the click removes the draft by
                    // its id, so drafts must have distinct ids.
                    Box(
                        Modifier.size(44.dp).galdavikClickable(
                            shape = CircleShape,
                            onClickLabel = "Quitar imagen pendiente",
                            onClick = { model.removePending(draft.id) }
                        ),
                        contentAlignment = Alignment.Center
                    ) {
                        GaldavikIcon(GaldavikIcons.close, tint = colors.textPrimary, size = 20.dp)
                    }
                }
            }
        }
        // The attach error is shown above the action buttons and stays as long as
        // state.attachError is set.
        state.attachError?.let { GaldavikMessage(it, tone = GaldavikTone.Error) }
        // Retry appears only while drafts are pending; its loading indicator follows
        // state.attaching.
        if (state.pending.isNotEmpty()) {
            GaldavikPrimaryButton(
                "Reintentar sustento",
                model::attachPending,
                Modifier.fillMaxWidth(),
                loading = state.attaching
            )
        }
        // Source buttons stay on screen while a document is being added even if canAttach is
        // false, but are enabled only when canAttach is true and nothing is busy; pending.size and
        // addingDocument are passed through as the first and fourth arguments.
        if (state.canAttach || state.addingDocument) {
            EvidenceSourceButtons(
                state.pending.size,
                null,
                state.canAttach && !busy,
                state.addingDocument,
                pickers
            )
        }
        // Skip only opens the confirmation dialog through onSkip; it is disabled while busy, so
        // drafts cannot be skipped in the middle of an upload.
        if (state.pending.isNotEmpty()) {
            GaldavikSecondaryButton(
                "Omitir sustento pendiente",
                onClick = onSkip,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            )
        }
    }
}

/**
 * Takes the first "HH:mm" after a "T" as written, with no zone conversion: "...T08:30:00" gives
 * "08:30". Null becomes an empty string, finds no match and gives "—".
 */
private fun time(local: String?): String =
    Regex("T(\\d{2}:\\d{2})").find(local.orEmpty())?.groupValues?.get(1) ?: "—"

/**
 * LocalDate.parse accepts only a plain ISO date. Null, malformed text or a value with a time part
 * throws, and the catch turns any of these into "—".
 */
private fun date(value: String?): String =
    try {
        LocalDate.parse(value).format(detailDate)
    } catch (e: Exception) {
        "—"
    }

// Latest decision that approved or rejected the request
private fun finalDecision(decisions: List<AttendanceDecisionResponse>?) =
    decisions?.lastOrNull { it.action == "APPROVE" || it.action == "REJECT" }

/**
 * Always five rows in fixed order. The last row carries the request state instead of a value, so
 * FactsCard draws it as a StatePill.
 */
private fun correctionRows(item: AttendanceCorrectionResponse) = listOf(
    DetailRowData(
        Icons.Rounded.Description,
        "Tipo de solicitud",
        value = "Corrección de marcación"
    ),
    DetailRowData(
        AttendanceVisuals.calendar,
        "Jornada",
        value = date(item.workDate)
    ),
    DetailRowData(
        Icons.Rounded.FormatListBulleted,
        "Evento",
        value = item.type?.eventLabel() ?: "—"
    ),
    DetailRowData(
        AttendanceVisuals.clock,
        "Hora solicitada",
        value = time(item.requestedLocalAt)
    ),
    DetailRowData(
        AttendanceVisuals.completeIcon,
        "Estado",
        state = item.state
    )
)

/**
 * Builds between four and six rows: type, date or period, reason, an optional explanation, an
 * optional document count, then state.
 */
private fun absenceRows(item: AttendanceAbsenceResponse) = buildList {
    add(
        DetailRowData(
            Icons.Rounded.Description,
            "Tipo de solicitud",
            value = "Justificación de ausencia"
        )
    )
    // from and to are compared as raw strings. Equal values, including both null, give a single
    // "Fecha de ausencia"; different values give "Período" with "X al Y", each side formatted on
    // its own.
    add(
        DetailRowData(
            AttendanceVisuals.calendar,
            if (item.from != item.to) "Período" else "Fecha de ausencia",
            value = if (item.from != item.to) {
                "${date(item.from)} al ${date(item.to)}"
            } else {
                date(item.from)
            }
        )
    )
    add(
        DetailRowData(
            Icons.Rounded.FormatListBulleted,
            "Motivo declarado",
            value = item.reason ?: "—"
        )
    )
    // Null, empty or whitespace-only explanations leave out the row entirely.
    item.explanation.takeIf { !it.isNullOrBlank() }?.let {
        add(
            DetailRowData(
                GaldavikIcons.info,
                "Explicación",
                value = it
            )
        )
    }
    // A null or empty document list leaves out the row; one document gives "1 imagen recibida",
    // three give "3 imágenes recibidas".
    item.documents?.size?.takeIf { it > 0 }?.let { count ->
        add(
            DetailRowData(
                Icons.Rounded.AttachFile,
                "Sustento",
                value = if (count == 1) "1 imagen recibida" else "$count imágenes recibidas"
            )
        )
    }
    add(
        DetailRowData(
            AttendanceVisuals.completeIcon,
            "Estado",
            state = item.state
        )
    )
}

/**
 * Maps the correction state to the content of the outcome panel; it reads theme colors, so it is
 * called during composition.
 */
@Composable
private fun correctionOutcome(item: AttendanceCorrectionResponse): Outcome {
    val colors = GaldavikDesignSystem.colors
    // APPROVED and REJECTED have their own arms; every other state value falls to the in-review
    // outcome.
    return when (item.state) {
        AttendanceRequestState.APPROVED -> {
            // An approval counts as regularized only when the response has an adjustmentPublicId;
            // otherwise the panel says the regularization is not yet confirmed.
            val adjusted = item.adjustmentPublicId != null
            val tone = colors.primary
            Outcome(
                tone = tone,
                icon = GaldavikIcons.check,
                title = "Corrección aprobada",
                subtitle = if (adjusted) {
                    "Tu marcación fue regularizada."
                } else {
                    "Tu solicitud fue aprobada."
                },
                facts = if (adjusted) {
                    // Regularized approvals show the recognized time, labelled by event type with
                    // "Hora reconocida" when the type is null, plus a regularization note.
                    listOf(
                        OutcomeFact(
                            AttendanceVisuals.clock,
                            "${item.type?.recognizedLabel() ?: "Hora reconocida"}:",
                            value = time(item.requestedLocalAt)
                        ),
                        OutcomeFact(
                            Icons.Rounded.Description,
                            "Regularización administrativa",
                            text = "Esta marcación ha sido regularizada de forma administrativa."
                        )
                    )
                } else {
                    // Without an adjustment id there is no time fact, only the notice that the
                    // regularization is not yet confirmed.
                    listOf(
                        OutcomeFact(
                            Icons.Rounded.Description,
                            "Regularización administrativa",
                            text = "El sistema aún no confirma la aplicación de la regularización."
                        )
                    )
                }
            )
        }
        // The subtitle is the reason of the last APPROVE or REJECT decision. A missing decision
        // list, no matching decision, or a blank reason all fall back to the fixed text.
        AttendanceRequestState.REJECTED -> Outcome(
            tone = colors.error,
            icon = GaldavikIcons.close,
            title = "Solicitud rechazada",
            subtitle = finalDecision(item.decisions)?.reason
                ?.takeIf { it.isNotBlank() } ?: "No se registró un motivo de rechazo.",
            facts = listOf(
                OutcomeFact(
                    AttendanceVisuals.clock,
                    "Hora solicitada:",
                    value = time(item.requestedLocalAt)
                ),
                OutcomeFact(
                    Icons.Rounded.Description,
                    "Observación",
                    text = "La asistencia original no fue modificada."
                )
            )
        )
        else -> Outcome(
            tone = colors.primary,
            icon = AttendanceVisuals.clock,
            title = "Solicitud en revisión",
            subtitle = "El equipo responsable la está evaluando.",
            facts = listOf(
                OutcomeFact(
                    AttendanceVisuals.clock,
                    "Hora solicitada:",
                    value = time(item.requestedLocalAt)
                ),
                OutcomeFact(
                    Icons.Rounded.Description,
                    "Observación",
                    text = "Tu asistencia no cambia hasta que se apruebe la solicitud."
                )
            )
        )
    }
}

/**
 * Same three-way mapping as correctionOutcome; the period text is computed once and shared by
 * every arm, using the same from/to rule as absenceRows.
 */
@Composable
private fun absenceOutcome(item: AttendanceAbsenceResponse): Outcome {
    val colors = GaldavikDesignSystem.colors
    val period = if (item.from != item.to) {
        "${date(item.from)} al ${date(item.to)}"
    } else {
        date(item.from)
    }
    return when (item.state) {
        // The approval subtitle depends on classification being present, not on its value.
        AttendanceRequestState.APPROVED -> Outcome(
            tone = colors.primary,
            icon = GaldavikIcons.check,
            title = "Justificación aprobada",
            subtitle = if (item.classification != null) {
                "El período quedó justificado administrativamente."
            } else {
                "Tu solicitud fue aprobada."
            },
            facts = listOf(
                OutcomeFact(
                    AttendanceVisuals.calendar,
                    "Período:",
                    value = period
                ),
                OutcomeFact(
                    Icons.Rounded.Description,
                    "Observación",
                    text = "La aprobación no implica pago ni asistencia."
                )
            )
        )
        // The rejection reason is chosen as in correctionOutcome: the last final decision's
        // non-blank reason, otherwise the fixed fallback.
        AttendanceRequestState.REJECTED -> Outcome(
            tone = colors.error,
            icon = GaldavikIcons.close,
            title = "Solicitud rechazada",
            subtitle = finalDecision(item.decisions)?.reason
                ?.takeIf { it.isNotBlank() } ?: "No se registró un motivo de rechazo.",
            facts = listOf(
                OutcomeFact(
                    AttendanceVisuals.calendar,
                    "Período:",
                    value = period
                ),
                OutcomeFact(
                    Icons.Rounded.Description,
                    "Observación",
                    text = "El período solicitado no fue justificado."
                )
            )
        )
        else -> Outcome(
            tone = colors.primary,
            icon = AttendanceVisuals.clock,
            title = "Solicitud en revisión",
            subtitle = "El equipo responsable la está evaluando.",
            facts = listOf(
                OutcomeFact(
                    AttendanceVisuals.calendar,
                    "Período:",
                    value = period
                ),
                OutcomeFact(
                    Icons.Rounded.Description,
                    "Observación",
                    text = "La aprobación no implica automáticamente un efecto remunerativo."
                )
            )
        )
    }
}

/**
 * Lays out label/value rows with a 1dp divider only before rows after the first, so n rows get n-1
 * dividers.
 */
@Composable
private fun FactsCard(rows: List<DetailRowData>) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // The surface fill is painted first and a 3% primary tint is layered over it, so the card
    // keeps an opaque base under the tint.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(GaldavikDesignSystem.shapes.card)
            .background(colors.surface)
            .background(colors.primary.copy(alpha = 0.03f))
            .padding(horizontal = 14.dp, vertical = 4.dp)
    ) {
        rows.forEachIndexed { idx, row ->
            if (idx > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border.copy(alpha = 0.6f)))
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 44dp disc, so the icon inside is 22dp (half of the disc).
                IconDisc(row.icon, colors.primary, 44.dp)
                BasicText(
                    row.label,
                    style = typography.body.copy(color = colors.textSecondary),
                    modifier = Modifier.weight(0.9f)
                )
                // Weights 0.9 and 1.1 split the width left after the disc: the value column gets
                // slightly more. A row with a state shows a pill; otherwise its value, with null
                // shown as empty text.
                Box(Modifier.weight(1.1f), contentAlignment = Alignment.TopStart) {
                    row.state?.let { StatePill(it) } ?: BasicText(
                        row.value.orEmpty(),
                        style = typography.body.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold)
                    )
                }
            }
        }
    }
}

/**
 * Icon, text and tint all come from exhaustive when expressions with no else, so a new
 * AttendanceRequestState constant fails compilation here until it is handled.
 */
@Composable
private fun StatePill(state: AttendanceRequestState) {
    val colors = GaldavikDesignSystem.colors
    val tone = when (state) {
        AttendanceRequestState.APPROVED -> AttendanceVisuals.completed
        AttendanceRequestState.REJECTED -> colors.error
        AttendanceRequestState.EN_REVIEW -> colors.primary
    }
    // The pill background is the tone at 12% alpha, while icon and text use the full tone.
    Row(
        Modifier
            .clip(GaldavikDesignSystem.shapes.pill)
            .background(tone.copy(alpha = 0.12f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GaldavikIcon(
            when (state) {
                AttendanceRequestState.APPROVED -> GaldavikIcons.success
                AttendanceRequestState.REJECTED -> GaldavikIcons.close
                AttendanceRequestState.EN_REVIEW -> AttendanceVisuals.clock
            },
            tint = tone,
            size = 20.dp
        )
        BasicText(
            when (state) {
                AttendanceRequestState.APPROVED -> "Aprobada"
                AttendanceRequestState.REJECTED -> "Rechazada"
                AttendanceRequestState.EN_REVIEW -> "En revisión"
            },
            style = GaldavikDesignSystem.typography.label.copy(color = tone, fontWeight = FontWeight.Medium)
        )
    }
}

/**
 * Circular disc tinted at 10% alpha with the icon at half the disc size: 40dp gives a 20dp icon.
 */
@Composable
private fun IconDisc(icon: ImageVector, tint: Color, size: Dp) {
    Box(
        Modifier.size(size)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.10f)),
        contentAlignment = Alignment.Center
    ) { GaldavikIcon(icon, tint = tint, size = size * 0.5f) }
}

/**
 * Shows an Outcome as a centered hero: tone-colored sphere, title and subtitle over a vertical
 * gradient of the tone from 12% to 3% alpha, then the facts in an inner card.
 */
@Composable
private fun OutcomePanel(outcome: Outcome) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.verticalGradient(
                    listOf(outcome.tone.copy(alpha = 0.12f), outcome.tone.copy(alpha = 0.03f))
                )
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LiquidGlassSphere(
            tone = outcome.tone,
            icon = outcome.icon,
            size = 112.dp
        )
        BasicText(
            outcome.title,
            style = typography.display
                .copy(color = colors.textPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        )
        BasicText(
            outcome.subtitle,
            style = typography.subtitle
                .copy(color = colors.textSecondary, fontWeight = FontWeight.Normal, textAlign = TextAlign.Center)
        )
        // The facts sit on an 85% surface layer so they stay readable over the tinted gradient.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .clip(GaldavikDesignSystem.shapes.card)
                .background(colors.surface.copy(alpha = 0.85f))
                .padding(horizontal = 12.dp, vertical = 4.dp)
        ) {
            // Facts are separated like FactsCard rows: a divider only before every fact after the
            // first.
            outcome.facts.forEachIndexed { idx, fact ->
                if (idx > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border.copy(alpha = 0.6f)))
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconDisc(fact.icon, colors.primary, 40.dp)
                    // A fact with a value shows label and value on one line; a fact without one
                    // stacks the label above its optional explanatory text.
                    if (fact.value != null) {
                        BasicText(fact.label, Modifier.weight(1f), style = typography.body.copy(color = colors.textSecondary))
                        BasicText(
                            fact.value,
                            style = typography.subtitle.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold)
                        )
                    } else {
                        Column(Modifier.weight(1f)) {
                            BasicText(fact.label, style = typography.body.copy(color = colors.textPrimary))
                            fact.text?.let {
                                BasicText(it, style = typography.bodySmall.copy(color = colors.textSecondary))
                            }
                        }
                    }
                }
            }
        }
    }
}
