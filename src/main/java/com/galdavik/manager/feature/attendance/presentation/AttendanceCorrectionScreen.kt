/*
 * Renders the form for asking that one attendance mark of a workday be corrected, plus its
 * blocked, loading, empty, error and sent views. The main composable reads an
 * AttendanceCorrectionState and forwards every edit, pick, retry and submit to the view model. It
 * keeps only two pieces of local UI state: which picker dialog is open and whether the confirm
 * sheet was requested. Submitting takes two steps: the form's button opens a confirm sheet, and
 * only that sheet's confirm action calls submit. The shared helpers below supply card layouts, a
 * generic picker list, the summary rows and the display labels.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galdavik.manager.core.designsystem.components.GaldavikChip
import com.galdavik.manager.core.designsystem.components.GaldavikDialog
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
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
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Exactly one body is drawn between the fixed title and bottom spacer items. The when branches are
 * tested top to bottom and the first match wins, so order decides priority. For example, a sent
 * request is shown only when access is Ready, and a workdays error hides the form even when a list
 * is already held.
 */
@Composable
internal fun AttendanceCorrectionScreen(
    state: AttendanceCorrectionState,
    viewModel: AttendanceCorrectionViewModel,
    onDone: () -> Unit,
    onOpenRequests: () -> Unit,
    onUpdateContext: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // Null means no dialog. A SelectCard sets it, and it is cleared on dismiss or right after a
    // pick.
    var picker by remember { mutableStateOf<CorrectionPicker?>(null) }
    // Only marks that the user asked to confirm. The sheet below also needs canSubmit, so it stays
    // hidden while canSubmit is false even if this flag remains true.
    var confirm by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        // The width is capped at 560dp and the column is centred at the top, so wide screens show
        // a single narrow form rather than stretched cards.
        LazyColumn(
            modifier = Modifier.align(Alignment.TopCenter).widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "title") { Column(modifier = Modifier.padding(top = 8.dp)) {
                BasicText("Corregir marcación", style = typography.display.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold))
                BasicText("Solicita corregir una hora de tu jornada.", style = typography.body.copy(color = colors.textSecondary))
            } }
            when {
                // Loading access takes precedence over every other state, including a submitted
                // request or a workdays error.
                state.access == AttendanceCorrectionAccess.Loading -> item(key = "loading", content = ComposableSingletonsAttendanceCorrectionScreen.loadingSkeleton)
                // Any access value other than Loading or Ready lands here. NoWorkplace and
                // Forbidden get their own titles, and every other value falls to the
                // expired-session title.
                state.access != AttendanceCorrectionAccess.Ready -> item(key = "blocked") {
                    GaldavikStateBlock(
                        GaldavikIcons.lock,
                        when (state.access) {
                            AttendanceCorrectionAccess.NoWorkplace -> "Asistencia no disponible"
                            AttendanceCorrectionAccess.Forbidden -> "Acceso no disponible"
                            else -> "Tu sesión expiró"
                        },
                        state.message,
                    )
                    // Every blocked state except SessionLost offers a retry that calls
                    // onUpdateContext.
                    if (state.access != AttendanceCorrectionAccess.SessionLost) {
                        Spacer(Modifier.height(12.dp))
                        GaldavikSecondaryButton("Volver a consultar", onUpdateContext, Modifier.fillMaxWidth())
                    }
                }
                // After a submit, the sent view rebuilds its rows from the current state through
                // correctionRows. It therefore shows whatever field values the state still holds,
                // not a separate copy.
                state.submitted != null -> item(key = "done") {
                    AttendanceSentContent(correctionRows(state), CORRECTION_NOTICE, null, false, onOpenRequests, onDone)
                }
                // The skeleton replaces the form only while no workdays are held. A reload over an
                // existing list keeps the form visible.
                state.loadingWorkdays && state.workdays.isEmpty() -> item(key = "workdays-loading", content = ComposableSingletonsAttendanceCorrectionScreen.workdaysLoadingSkeleton)
                // This is reached only when the skeleton branch did not match. A workdays error
                // therefore replaces the form even if earlier workdays are still in the list.
                state.workdaysError != null -> item(key = "workdays-error") {
                    GaldavikMessage(state.workdaysError, tone = GaldavikTone.Error)
                    Spacer(Modifier.height(8.dp))
                    GaldavikSecondaryButton("Reintentar", viewModel::retryWorkdays, Modifier.fillMaxWidth())
                }
                // An empty list that is neither loading nor in error means there is nothing to
                // correct.
                state.workdays.isEmpty() -> item(key = "no-workdays") { GaldavikStateBlock(Icons.Rounded.CalendarMonth, "No hay jornadas corregibles.", "Aparecerán cuando tengas una jornada abierta o cerrada con marcaciones.") }
                else -> {
                    // Both select cards are disabled while submitting. Tapping one only sets
                    // picker, and the dialog at the end of the Box reacts to that value.
                    item(key = "workday") { SelectCard(AttendanceVisuals.calendar, colors.primary, "Fecha de jornada", state.selectedDay?.date?.let(::correctionTitle) ?: "Selecciona una jornada", !state.submitting) { picker = CorrectionPicker.Workday } }
                    item(key = "mark") { SelectCard(AttendanceVisuals.clock, colors.warning, "Marcación a corregir", state.type?.let(::correctionLabel) ?: "Selecciona la marcación", !state.submitting) { picker = CorrectionPicker.Mark } }
                    item(key = "original") { OriginalMarkCard(state) }
                    item(key = "time") { CorrectionCard(AttendanceVisuals.clock, colors.primary) {
                        // The error shows only when exactly five characters are typed and
                        // parsedTime is null. A four-character entry such as 9:30 is never flagged
                        // here, even if it cannot be parsed.
                        GaldavikTextField(state.time, viewModel::updateTime, "Hora solicitada", placeholder = "HH:mm", supportingText = if (state.time.length == 5 && state.parsedTime == null) "Ingresa una hora válida (00:00 a 23:59)." else null, isError = state.time.length == 5 && state.parsedTime == null, enabled = !state.submitting, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), leadingContent = { GaldavikIcon(AttendanceVisuals.clock, GaldavikDesignSystem.colors.primary, size = 20.dp) })
                        // The next-day chip exists only for overnight workdays. If nextDay stays
                        // true after switching to a day that is not overnight, correctionRows
                        // ignores it, because it checks both values.
                        if (state.selectedDay?.overnight == true) {
                            Spacer(Modifier.height(8.dp))
                            GaldavikChip("La hora corresponde al día siguiente", state.nextDay, viewModel::toggleNextDay)
                        }
                    } }
                    item(key = "reason") { CorrectionCard(GaldavikIcons.info, colors.accent) {
                        GaldavikTextField(state.reason, viewModel::updateReason, "Motivo de la solicitud", enabled = !state.submitting, singleLine = false)
                        // The counter measures the raw reason, spaces included, while the summary
                        // rows use the trimmed text.
                        BasicText("${state.reason.length}/$CORRECTION_REASON_MAX", Modifier.fillMaxWidth().padding(top = 4.dp), style = typography.bodySmall.copy(color = colors.textSecondary, textAlign = TextAlign.End))
                        Spacer(Modifier.height(8.dp))
                        GaldavikMessage(CORRECTION_NOTICE)
                    } }
                    // The error item is inserted above the button only while submissionError is
                    // non-null.
                    state.submissionError?.let { error -> item(key = "error") { GaldavikMessage(error, tone = GaldavikTone.Error) } }
                    // This button never submits by itself; it only raises the confirm flag. It is
                    // enabled by canSubmit and shows loading while a submit is in flight.
                    item(key = "submit") { GaldavikPrimaryButton("Continuar", { confirm = true }, Modifier.fillMaxWidth(), enabled = state.canSubmit, loading = state.submitting, trailingIcon = GaldavikIcons.forward) }
                }
            }
            item(key = "bottom") { Spacer(Modifier.height(32.dp)) }
        }
        // On confirm, the flag is cleared before submit is called, so the sheet closes as the
        // request starts. Dismissing just clears the flag.
        AttendanceConfirmSheet(confirm && state.canSubmit, correctionRows(state), CORRECTION_NOTICE, { confirm = false }) {
            confirm = false
            viewModel.submit()
        }
        // The dialog is visible whenever picker is non-null. The null branch keeps the when
        // exhaustive even though the dialog is hidden in that case.
        GaldavikDialog(picker != null, { picker = null }) { when (picker) {
            // The selected workday is matched by publicId against selectedWorkday. A pick forwards
            // that id and closes the dialog.
            CorrectionPicker.Workday -> PickerList("Fecha de jornada", state.workdays, { correctionTitle(it.date) }, { it.publicId == state.selectedWorkday }) { viewModel.selectWorkday(it.publicId); picker = null }
            // Every AttendanceMarkType entry is offered, in declaration order, whatever marks the
            // chosen day actually has.
            CorrectionPicker.Mark -> PickerList("Marcación a corregir", AttendanceMarkType.entries, ::correctionLabel, { it == state.type }) { viewModel.selectType(it); picker = null }
            null -> Unit
        } }
    }
}

/**
 * Lays out an icon badge on the left, content filling the remaining width through weight(1f), and
 * an optional trailing slot on the right. The faint primary background can be overridden, as
 * OriginalMarkCard does with the track colour.
 */
@Composable
internal fun CorrectionCard(icon: ImageVector, tint: Color, background: Color = GaldavikDesignSystem.colors.primary.copy(alpha = .045f), trailing: @Composable (() -> Unit)? = null, content: @Composable () -> Unit) {
    val colors = GaldavikDesignSystem.colors
    Row(Modifier.fillMaxWidth().clip(GaldavikDesignSystem.shapes.large).background(background).border(1.dp, colors.primary.copy(alpha = .1f), GaldavikDesignSystem.shapes.large).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(44.dp).clip(GaldavikDesignSystem.shapes.pill).background(tint.copy(alpha = .14f)), contentAlignment = Alignment.Center) { GaldavikIcon(icon, tint, size = 24.dp) }
        Column(Modifier.weight(1f)) { content() }
        trailing?.invoke()
    }
}

/**
 * The whole row is one click target. Its content description joins label and value, for example
 * "Fecha de jornada: Selecciona una jornada". When enabled is false, only the click is disabled;
 * the colours stay the same.
 */
@Composable
internal fun SelectCard(icon: ImageVector, tint: Color, label: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val shape = GaldavikDesignSystem.shapes.large
    Row(
        Modifier.fillMaxWidth().clip(shape).background(colors.primary.copy(alpha = .045f)).border(1.dp, colors.primary.copy(alpha = .1f), shape).galdavikClickable(shape, enabled, onClickLabel = label, onClick = onClick).semantics { contentDescription = "$label: $value" }.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp).clip(GaldavikDesignSystem.shapes.pill).background(tint.copy(alpha = .14f)), contentAlignment = Alignment.Center) { GaldavikIcon(icon, tint, size = 24.dp) }
        Column(Modifier.weight(1f)) {
            BasicText(label, style = typography.bodySmall.copy(color = colors.textSecondary))
            BasicText(value, style = typography.subtitle.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold))
        }
        GaldavikIcon(GaldavikIcons.expandMore, colors.textPrimary, size = 24.dp)
    }
}

/**
 * Shows the three cases of originalTimes. Null means no mark is chosen yet, empty means no record
 * was found, and otherwise the values are joined with ", ". For example, two entries A and B read
 * "A, B".
 */
@Composable
private fun OriginalMarkCard(state: AttendanceCorrectionState) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val original = state.originalTimes
    CorrectionCard(
        Icons.Rounded.Description,
        colors.textSecondary,
        colors.track.copy(alpha = .6f),
        { GaldavikIcon(GaldavikIcons.info, colors.textSecondary, size = 22.dp) },
    ) {
        BasicText("Registro original", style = typography.bodySmall.copy(color = colors.textSecondary))
        BasicText(
            when {
                original == null -> "—"
                original.isEmpty() -> "Sin registro"
                else -> original.joinToString(", ")
            },
            style = typography.subtitle.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold),
        )
        BasicText(
            when {
                original == null -> "Selecciona la marcación para ver su registro oficial."
                original.isEmpty() -> "No se encontró una marcación registrada para este evento."
                else -> "Registro oficial. Esta solicitud no lo modifica."
            },
            style = typography.bodySmall.copy(color = colors.textSecondary),
        )
    }
}

/**
 * A generic single-choice list. Each option's selected look comes from the predicate, and rows
 * carry the RadioButton role. Options are drawn with forEach inside a scrolling Column capped at
 * 360dp, not a lazy list, so every row is composed at once.
 */
@Composable
internal fun <T> PickerList(title: String, options: List<T>, label: (T) -> String, selected: (T) -> Boolean, onPick: (T) -> Unit) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    BasicText(title, style = typography.subtitle.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold))
    Spacer(Modifier.height(12.dp))
    Column(Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            val isSelected = selected(option)
            Row(Modifier.fillMaxWidth().clip(GaldavikDesignSystem.shapes.control).background(if (isSelected) colors.primary.copy(alpha = .10f) else colors.surfaceSubtle).galdavikClickable(GaldavikDesignSystem.shapes.control, role = Role.RadioButton) { onPick(option) }.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText(label(option), Modifier.weight(1f), style = typography.body.copy(color = if (isSelected) colors.primary else colors.textPrimary, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal))
                if (isSelected) GaldavikIcon(GaldavikIcons.check, colors.primary, size = 20.dp)
            }
        }
    }
}

/**
 * Builds the four rows shared by the confirm sheet and the sent view. A missing day or mark shows
 * "—". The time is the raw typed text plus a next-day suffix only when nextDay is set and the day
 * is overnight, so "01:30" becomes "01:30 (día siguiente)". The reason is trimmed.
 */
private fun correctionRows(state: AttendanceCorrectionState): List<RequestSummaryRow> {
    val date = state.selectedDay?.date?.let(::correctionTitle) ?: "—"
    val type = state.type?.let(::correctionLabel) ?: "—"
    val time = state.time + if (state.nextDay && state.selectedDay?.overnight == true) " (día siguiente)" else ""
    return listOf(
        RequestSummaryRow(AttendanceVisuals.calendar, GaldavikPalette.blue, "Fecha de jornada", date),
        RequestSummaryRow(AttendanceVisuals.clock, GaldavikPalette.orange, "Marcación a corregir", type),
        RequestSummaryRow(AttendanceVisuals.clock, GaldavikPalette.blue, "Hora solicitada", time, true),
        RequestSummaryRow(GaldavikIcons.info, GaldavikPalette.cyan, "Motivo de la solicitud", state.reason.trim()),
    )
}

/**
 * The when expression must cover every AttendanceMarkType value. Adding an enum entry stops this
 * from compiling until a label is given.
 */
private fun correctionLabel(type: AttendanceMarkType): String = when (type) {
    AttendanceMarkType.CLOCK_IN -> "Entrada de turno"
    AttendanceMarkType.BREAK_START -> "Inicio de refrigerio"
    AttendanceMarkType.BREAK_END -> "Fin de refrigerio (Regreso)"
    AttendanceMarkType.CLOCK_OUT -> "Salida de turno"
}

/**
 * The same notice appears on the form, in the confirm sheet and on the sent view.
 */
private const val CORRECTION_NOTICE = "Tu solicitud será evaluada por el equipo responsable antes de aplicar la corrección."

/**
 * The pattern gives the full weekday name, day number, full month name and four-digit year, all in
 * attendanceMarksLocale. The formatter is immutable and is shared by every call.
 */
private val workdayTitle = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM 'de' yyyy", attendanceMarksLocale)
/**
 * Only the first character is title-cased, so a lower-case weekday name gains a capital while the
 * rest stays as formatted.
 */
private fun correctionTitle(date: LocalDate): String = date.format(workdayTitle).replaceFirstChar { it.titlecase(attendanceMarksLocale) }
