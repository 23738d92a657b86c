/*
 * Renders a paged, month-grouped list of attendance requests (mark corrections and absence
 * justifications), choosing one content block from MyAttendanceRequestsState. Retries and further
 * pages go through viewModel.loadMore, and opening a row goes through onOpen.
 * MyAttendanceRequestsScreen picks the block to show, MonthHeader and RequestRow draw each group,
 * and RequestRow hands its status badge to StateChip. RequestRow and StateChip each map
 * AttendanceRequestState with exhaustive when expressions, so a new state must be added in every
 * one of them.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikMessage
import com.galdavik.manager.core.designsystem.components.GaldavikSecondaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikStateBlock
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.SkeletonBlock
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikPalette
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestState
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestType
import java.time.YearMonth

/**
 * Stateless screen. It only reads state and calls loadMore, onUpdateContext or onOpen, so any
 * change to what is shown must come in through a new state.
 */
@Composable
fun MyAttendanceRequestsScreen(
    state: MyAttendanceRequestsState,
    viewModel: MyAttendanceRequestsViewModel,
    onUpdateContext: () -> Unit,
    onOpen: (MyRequestItem) -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Box(Modifier.fillMaxSize().background(colors.background), contentAlignment = Alignment.TopStart) {
        // The list is capped at 560dp and centred by the outer Box, so on wide screens it stays a
        // single readable column instead of stretching.
        LazyColumn(Modifier.align(Alignment.TopCenter).widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item("title") {
                Column(Modifier.padding(top = 8.dp, bottom = 4.dp)) {
                    BasicText("Mis solicitudes", style = typography.display.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold))
                    BasicText("Consulta tus correcciones y justificaciones.", style = typography.body.copy(color = colors.textSecondary))
                }
            }
            when {
                // Branch order matters. Access is checked before any list data, so a lost session
                // or forbidden workplace hides stale items. In the empty case, loading is tested
                // before error, so a retry in progress shows a skeleton rather than the previous
                // error.
                state.access == MyRequestsAccess.Loading -> item("loading", content = ComposableSingletonsMyAttendanceRequestsScreen.loadingSkeleton)
                // Reached for every access value other than Loading and Ready. NoWorkplace and
                // Forbidden get their own titles, and any other value falls through to the
                // session-expired title.
                state.access != MyRequestsAccess.Ready -> item("blocked") {
                    val icon = GaldavikIcons.lock
                    val title = when (state.access) {
                        MyRequestsAccess.NoWorkplace -> "Asistencia no disponible"
                        MyRequestsAccess.Forbidden -> "Acceso no disponible"
                        else -> "Tu sesión expiró"
                    }
                    GaldavikStateBlock(icon, title, state.message)
                    // A lost session gets no retry button, since re-querying the context cannot
                    // recover it. The other blocked states can call onUpdateContext.
                    if (state.access != MyRequestsAccess.SessionLost) { Spacer(Modifier.height(12.dp)); GaldavikSecondaryButton("Volver a consultar", onUpdateContext, Modifier.fillMaxWidth()) }
                }
                // These three branches apply only while no item has been loaded. Once items exist,
                // loading and error show in the "more" footer instead.
                state.items.isEmpty() && state.loading -> item("first-load", content = ComposableSingletonsMyAttendanceRequestsScreen.firstLoadSkeleton)
                state.items.isEmpty() && state.error != null -> item("first-error") { GaldavikMessage(state.error, tone = GaldavikTone.Error); Spacer(Modifier.height(8.dp)); GaldavikSecondaryButton("Reintentar", viewModel::loadMore, Modifier.fillMaxWidth()) }
                state.items.isEmpty() -> item("empty", content = ComposableSingletonsMyAttendanceRequestsScreen.emptyBlock)
                else -> {
                    // Groups are shown in the order state.groups provides. Each month adds a
                    // header item followed by its rows, all flat in one LazyColumn.
                    state.groups.forEach { (month, rows) ->
                        item("month-$month") { MonthHeader(month) }
                        // The key joins type and publicId, so a correction and a justification
                        // that share a publicId still get distinct keys. Duplicate keys in a
                        // LazyColumn make it throw.
                        rows.forEach { request -> item("${request.type}-${request.publicId}") { RequestRow(request) { onOpen(request) } } }
                    }
                    // The footer shows the same loading and error states for later pages. Loading
                    // wins over error, and when neither applies and state.complete is true, it
                    // renders nothing.
                    item("more") {
                        when {
                            state.loading -> SkeletonBlock(Modifier.fillMaxWidth().height(72.dp))
                            state.error != null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { GaldavikMessage(state.error, tone = GaldavikTone.Error); GaldavikSecondaryButton("Reintentar", viewModel::loadMore, Modifier.fillMaxWidth()) }
                            // Manual paging. The next page is fetched only when the user taps this
                            // button, not when scrolling reaches the end.
                            !state.complete -> GaldavikSecondaryButton("Cargar más solicitudes", viewModel::loadMore, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
            // Added after every branch, so the blocked and empty states also get the same trailing
            // space.
            item("bottom", content = ComposableSingletonsMyAttendanceRequestsScreen.bottomSpacer)
        }
    }
}

/**
 * The first padding sits outside the clip and acts as a margin above the tinted card. The second
 * padding sits inside the background and spaces the text from the card edge.
 */
@Composable private fun MonthHeader(month: YearMonth) {
    val colors = GaldavikDesignSystem.colors
    BasicText(
        text = month.marksTitle(),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clip(GaldavikDesignSystem.shapes.card)
            .background(colors.primary.copy(alpha = 0.06f))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        style = GaldavikDesignSystem.typography.subtitle.copy(
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
        ),
    )
}

/**
 * The row is one clickable card. Its icon, accent colour and text are derived from item.type and
 * item.state alone.
 */
@Composable private fun RequestRow(item: MyRequestItem, onOpen: () -> Unit) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val correction = item.type == AttendanceRequestType.MARK_CORRECTION
    // Rejection overrides type. For example, a rejected correction is orange, not yellow.
    // Corrections in other states are yellow, and justifications in other states are cyan.
    val accent = when {
        item.state == AttendanceRequestState.REJECTED -> GaldavikPalette.orange
        correction -> GaldavikPalette.yellow
        else -> GaldavikPalette.cyan
    }
    val kind = if (correction) "Corrección de marcación" else "Justificación de ausencia"
    val label = when (item.state) {
        AttendanceRequestState.EN_REVIEW -> "En revisión"
        AttendanceRequestState.APPROVED -> "Aprobada"
        AttendanceRequestState.REJECTED -> "Rechazada"
    }
    // Modifier order matters here. Clip comes before background and border so both follow the card
    // shape. The clickable comes before padding so the padded area is also tappable. The merged
    // semantics make screen readers announce the row as one "kind, label" node.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(GaldavikDesignSystem.shapes.card)
            .background(colors.primary.copy(alpha = 0.03f))
            .border(1.dp, colors.border.copy(alpha = 0.50f), GaldavikDesignSystem.shapes.card)
            .galdavikClickable(shape = GaldavikDesignSystem.shapes.card, onClickLabel = "Ver detalle de la solicitud", onClick = onOpen)
            .padding(12.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$kind, $label" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Justifications always show EventBusy. Corrections show the clock once approved and
        // History while in review or rejected.
        Box(Modifier.size(52.dp).clip(CircleShape).background(accent.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) { GaldavikIcon(when { !correction -> Icons.Rounded.EventBusy; item.state == AttendanceRequestState.APPROVED -> AttendanceVisuals.clock; else -> Icons.Rounded.History }, tint = accent, size = 28.dp) }
        Column(Modifier.weight(1f)) {
            BasicText(kind, style = typography.body.copy(color = colors.textPrimary, fontWeight = FontWeight.Bold))
            // A non-null detail replaces the date text. Otherwise a single day prints once, and a
            // range prints as "from al to".
            BasicText(item.detail ?: if (item.to == item.from) item.from.toString() else "${item.from} al ${item.to}", style = typography.bodySmall.copy(color = colors.textSecondary))
            item.note?.let { BasicText(it, maxLines = 2, style = typography.bodySmall.copy(color = colors.textSecondary)) }
            // Shown only for a positive count. Zero hides the warning.
            if (item.pendingDocuments > 0) BasicText("Sustento pendiente de adjuntar", style = typography.bodySmall.copy(color = colors.warning, fontWeight = FontWeight.Medium))
        }
        StateChip(item.state, label)
        Box(Modifier.align(Alignment.CenterVertically)) { GaldavikIcon(GaldavikIcons.chevronRight, tint = colors.textPrimary, size = 24.dp) }
    }
}

/**
 * Pill badge. Its background is the state colour at 10% alpha, and the icon and text use the full
 * colour.
 */
@Composable private fun StateChip(state: AttendanceRequestState, label: String) {
    val colors = GaldavikDesignSystem.colors
    val color = when (state) {
        AttendanceRequestState.EN_REVIEW -> colors.primary
        AttendanceRequestState.APPROVED -> AttendanceVisuals.completed
        AttendanceRequestState.REJECTED -> colors.error
    }
    Row(
        Modifier.clip(GaldavikDesignSystem.shapes.pill).background(color.copy(alpha = 0.10f)).padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each state has its own icon, so the status is not told by colour alone.
        GaldavikIcon(when (state) { AttendanceRequestState.EN_REVIEW -> AttendanceVisuals.clock; AttendanceRequestState.APPROVED -> GaldavikIcons.success; AttendanceRequestState.REJECTED -> GaldavikIcons.close }, tint = color, size = 16.dp)
        BasicText(label, style = GaldavikDesignSystem.typography.bodySmall.copy(color = color, fontWeight = FontWeight.Medium))
    }
}
