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
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikChip
import com.galdavik.manager.core.designsystem.components.GaldavikDialog
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIconButton
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikMessage
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.GaldavikTextField
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * The absence request form: one day or a period, reason, explanation and up to three document
 * images from the camera or the gallery. Once the absence is registered the sent summary replaces
 * the form; while documents are still pending there it offers to retry or skip them.
 */
@Composable
internal fun AttendanceAbsenceScreen(
    state: AttendanceAbsenceState,
    viewModel: AttendanceAbsenceViewModel,
    onBack: () -> Unit,
    onChangeContext: () -> Unit,
    onOpenRequests: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // Picker and confirmation visibility live only in this composition, not in the view model.
    var picker by remember { mutableStateOf<AbsencePicker?>(null) }
    var confirm by remember { mutableStateOf(false) }
    val pickers = rememberEvidencePickers(ABSENCE_DOCUMENT_LIMIT - state.documents.size, state.addingDocument || state.submitting, viewModel::addDocument)
    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        LazyColumn(
            modifier = Modifier.align(Alignment.TopCenter).widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "title") { Column(modifier = Modifier.padding(top = 8.dp)) {
                BasicText("Justificar ausencia", style = typography.display.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold))
                BasicText("Solicita justificar un día o un período en que no asististe.", style = typography.body.copy(color = colors.textSecondary))
            } }
            when {
                state.access == AttendanceAbsenceAccess.Loading -> item(key = "loading", content = ComposableSingletonsAttendanceAbsenceScreen.loadingSkeleton)
                state.access != AttendanceAbsenceAccess.Ready -> item(key = "blocked") {
                    GaldavikStateBlock(
                        GaldavikIcons.lock,
                        when (state.access) {
                            AttendanceAbsenceAccess.NoWorkplace -> "Asistencia no disponible"
                            AttendanceAbsenceAccess.Forbidden -> "Acceso no disponible"
                            else -> "Tu sesión expiró"
                        },
                        state.message,
                    )
                    if (state.access != AttendanceAbsenceAccess.SessionLost) {
                        Spacer(Modifier.height(12.dp))
                        GaldavikSecondaryButton("Volver a consultar", onChangeContext, Modifier.fillMaxWidth())
                    }
                }
                // A registered absence shows the sent summary. Until every document is uploaded
                // (submitted stays null) it also offers to retry or to skip the pending ones.
                state.registered || state.submitted != null -> item(key = "done") {
                    val finished = state.submitted != null
                    AttendanceSentContent(
                        absenceRows(state),
                        ABSENCE_NOTICE,
                        when {
                            finished -> null
                            state.submitting -> "Adjuntando el sustento…"
                            else -> state.error ?: "Tu solicitud ya fue registrada. Falta adjuntar el sustento."
                        },
                        state.submitting,
                        onOpenRequests,
                        onBack,
                        onRetry = if (finished) null else viewModel::submit,
                        onSkip = if (finished) null else viewModel::skipPendingDocuments,
                    )
                }
                else -> {
                    item(key = "period") { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GaldavikChip("Un día", !state.period, { viewModel.selectPeriod(false) })
                        GaldavikChip("Varios días", state.period, { viewModel.selectPeriod(true) })
                    } }
                    item(key = "from") { SelectCard(AttendanceVisuals.calendar, colors.primary, if (state.period) "Desde" else "Fecha de ausencia", absenceTitle(state.from), !state.locked) { picker = AbsencePicker.From } }
                    if (state.period) {
                        item(key = "to") { SelectCard(AttendanceVisuals.calendar, colors.primary, "Hasta", absenceTitle(state.to), !state.locked) { picker = AbsencePicker.To } }
                    }
                    item(key = "reason") { CorrectionCard(Icons.Rounded.EventBusy, colors.warning) {
                        GaldavikTextField(state.reason, viewModel::updateReason, "Motivo de la ausencia", enabled = !state.locked)
                        BasicText("${state.reason.length}/$ABSENCE_REASON_MAX", Modifier.fillMaxWidth().padding(top = 4.dp), style = typography.bodySmall.copy(color = colors.textSecondary, textAlign = TextAlign.End))
                    } }
                    item(key = "explanation") { CorrectionCard(GaldavikIcons.info, colors.accent) {
                        GaldavikTextField(state.explanation, viewModel::updateExplanation, "Explicación", enabled = !state.locked, singleLine = false)
                        BasicText("${state.explanation.length}/$ABSENCE_EXPLANATION_MAX", Modifier.fillMaxWidth().padding(top = 4.dp), style = typography.bodySmall.copy(color = colors.textSecondary, textAlign = TextAlign.End))
                    } }
                    item(key = "documents") { CorrectionCard(Icons.Rounded.AttachFile, colors.primary) {
                        BasicText("Sustento (opcional)", style = typography.subtitle.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold))
                        Spacer(Modifier.height(8.dp))
                        state.documents.forEach { draft -> DocumentRow(draft, !state.submitting) { viewModel.removeDocument(draft.id) } }
                        EvidenceSourceButtons(state.documents.size, ABSENCE_DOCUMENT_LIMIT, state.canAddDocument, state.addingDocument, pickers)
                        state.documentError?.let { Spacer(Modifier.height(8.dp)); GaldavikMessage(it, tone = GaldavikTone.Error) }
                    } }
                    item(key = "notice", content = ComposableSingletonsAttendanceAbsenceScreen.notice)
                    state.error?.let { error -> item(key = "error") { GaldavikMessage(error, tone = GaldavikTone.Error) } }
                    item(key = "submit") { GaldavikPrimaryButton("Continuar", { confirm = true }, Modifier.fillMaxWidth(), enabled = state.canSubmit, loading = state.submitting, trailingIcon = GaldavikIcons.forward) }
                }
            }
            item(key = "bottom", content = ComposableSingletonsAttendanceAbsenceScreen.bottomSpacer)
        }
        AttendanceConfirmSheet(confirm && state.canSubmit, absenceRows(state), ABSENCE_NOTICE, { confirm = false }) {
            confirm = false
            viewModel.submit()
        }
        GaldavikDialog(picker != null, { picker = null }) {
            // Dates stay within one year either side of today; the end date never precedes the start.
            val today = LocalDate.now()
            when (picker) {
                AbsencePicker.From -> AbsenceDatePicker(if (state.period) "Desde" else "Fecha de ausencia", state.from, today.minusDays(ABSENCE_DATE_WINDOW_DAYS), today.plusDays(ABSENCE_DATE_WINDOW_DAYS)) { viewModel.selectFrom(it); picker = null }
                AbsencePicker.To -> AbsenceDatePicker("Hasta", state.to, state.from, today.plusDays(ABSENCE_DATE_WINDOW_DAYS)) { viewModel.selectTo(it); picker = null }
                null -> Unit
            }
        }
    }
}

@Composable
private fun DocumentRow(draft: AbsenceDocumentDraft, enabled: Boolean, onRemove: () -> Unit) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(GaldavikDesignSystem.shapes.control).background(colors.surface).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        GaldavikIcon(Icons.Rounded.AttachFile, colors.primary, size = 24.dp)
        Column(Modifier.weight(1f)) {
            BasicText(draft.name, style = typography.label.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold), maxLines = 1)
            BasicText(
                when (draft.status) {
                    AbsenceDocumentStatus.Pending -> "Pendiente de adjuntar"
                    AbsenceDocumentStatus.Uploading -> "Subiendo…"
                    AbsenceDocumentStatus.Uploaded -> "Adjuntado"
                    AbsenceDocumentStatus.Failed -> "No se pudo adjuntar"
                },
                style = typography.bodySmall.copy(color = if (draft.status == AbsenceDocumentStatus.Failed) colors.error else colors.textSecondary),
            )
        }
        // Uploaded and uploading documents can no longer be removed.
        if (enabled && draft.status != AbsenceDocumentStatus.Uploaded && draft.status != AbsenceDocumentStatus.Uploading) {
            Box(Modifier.size(44.dp).galdavikClickable(CircleShape, onClickLabel = "Quitar imagen", onClick = onRemove), contentAlignment = Alignment.Center) {
                GaldavikIcon(GaldavikIcons.close, colors.textPrimary, size = 20.dp)
            }
        }
    }
}

/**
 * A month at a time: the arrows change the month and the list offers its days within min..max.
 */
@Composable
private fun AbsenceDatePicker(title: String, selected: LocalDate, min: LocalDate, max: LocalDate, onPick: (LocalDate) -> Unit) {
    val colors = GaldavikDesignSystem.colors
    var month by remember(selected) { mutableStateOf(YearMonth.from(selected)) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        GaldavikIconButton(GaldavikIcons.back, "Mes anterior", { month = month.minusMonths(1) }, enabled = month > YearMonth.from(min), iconSize = 18.dp)
        BasicText(title, Modifier.weight(1f), style = GaldavikDesignSystem.typography.body.copy(color = colors.textSecondary, textAlign = TextAlign.Center))
        GaldavikIconButton(GaldavikIcons.chevronRight, "Mes siguiente", { month = month.plusMonths(1) }, enabled = month < YearMonth.from(max), iconSize = 24.dp)
    }
    PickerList(month.marksTitle(), (1..month.lengthOfMonth()).map(month::atDay).filter { it in min..max }, ::absenceTitle, { it == selected }, onPick)
}

/**
 * The confirmation sheet and the sent screen both build their rows here, so they always show the
 * same values.
 */
private fun absenceRows(state: AttendanceAbsenceState): List<RequestSummaryRow> {
    val dates = if (state.period && state.to != state.from) "${absenceTitle(state.from)} al ${absenceTitle(state.to)}" else absenceTitle(state.from)
    val documents = state.documents.size
    return listOf(
        RequestSummaryRow(AttendanceVisuals.calendar, GaldavikPalette.blue, if (state.period) "Período" else "Fecha de ausencia", dates, true),
        RequestSummaryRow(Icons.Rounded.EventBusy, GaldavikPalette.orange, "Motivo de la ausencia", state.reason.trim()),
        RequestSummaryRow(GaldavikIcons.info, GaldavikPalette.cyan, "Explicación", state.explanation.trim()),
        RequestSummaryRow(Icons.Rounded.AttachFile, GaldavikPalette.blue, "Sustento", if (documents == 0) "Sin imágenes" else if (documents == 1) "1 imagen" else "$documents imágenes"),
    )
}

/**
 * The form, the confirmation sheet and the sent screen all show this same text.
 */
private const val ABSENCE_NOTICE = "Tu solicitud será evaluada por el equipo responsable. La aprobación no implica automáticamente un efecto remunerativo."

private val absenceDate = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM 'de' yyyy", attendanceMarksLocale)

private fun absenceTitle(date: LocalDate): String = date.format(absenceDate).replaceFirstChar { it.titlecase(attendanceMarksLocale) }
