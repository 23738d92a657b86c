package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Renders the attendance marks page as one lazy list driven entirely by state. View, period, date
 * and month changes and requests for more records go to the view model. Navigation callbacks get
 * the currently selected date when the user corrects a mark or justifies an absence.
 */
@Composable
fun MyAttendanceMarksScreen(
    state: MyAttendanceMarksState,
    viewModel: MyAttendanceMarksViewModel,
    onUpdateContext: () -> Unit,
    onCorrectMark: (LocalDate) -> Unit,
    onJustifyAbsence: (LocalDate) -> Unit,
    onOpenRequests: () -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val listState = rememberLazyListState()
    // The second key follows the visible period: the week start in Week view, the month in Month
    // view, and only the year in Year view. Switching view or moving to another period scrolls the
    // list back to the top. Picking a different month inside the same year in Year view does not.
    LaunchedEffect(state.view, when (state.view) {
        AttendanceMarksView.Week -> state.weekStart.toString()
        AttendanceMarksView.Month -> state.month.toString()
        AttendanceMarksView.Year -> state.selectedDate.year.toString()
    }) { listState.scrollToItem(0) }
    // BoxWithConstraints supplies maxWidth for the compact check below. In Week view the
    // decorative wave is drawn behind the list and sized to the whole box.
    BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
        if (state.view == AttendanceMarksView.Week) MarksWeekWave(Modifier.matchParentSize())
        // The width is capped at 560dp, like the list itself. Compact means under 340dp of usable
        // width or a font scale above 1.25. For example, a 320dp screen at scale 1.0 is compact
        // and gets two mini months per row. A 400dp screen at scale 1.3 is also compact.
        val compact = minOf(maxWidth, 560.dp) < 340.dp || LocalDensity.current.fontScale > 1.25f
        val columns = if (compact) 2 else 3
        LazyColumn(
            state = listState,
            modifier = Modifier.align(Alignment.TopCenter).widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(key = "title") {
                Column(Modifier.padding(top = 8.dp)) {
                    BasicText("Mis marcaciones", style = typography.display.copy(colors.textPrimary, fontWeight = FontWeight.Bold))
                    BasicText("Consulta tus registros de asistencia.", style = typography.body.copy(colors.textSecondary))
                }
            }
            item("view") { MarksViewSelector(state.view, viewModel::selectView) }
            // While access is not Ready, only this block appears, with no period bar, calendar,
            // summary or legend. Loading shows a skeleton, and every other state shows a locked
            // state block with the state's own message.
            if (state.access != AttendanceMarksAccess.Ready) item("access") {
                if (state.access == AttendanceMarksAccess.Loading) SkeletonBlock(Modifier.fillMaxWidth().height(120.dp))
                else {
                    GaldavikStateBlock(
                        GaldavikIcons.lock,
                        when (state.access) {
                            AttendanceMarksAccess.NoWorkplace -> "Asistencia no disponible"
                            AttendanceMarksAccess.Forbidden -> "Acceso no disponible"
                            else -> "Tu sesión expiró"
                        },
                        state.message,
                    )
                    // Every error state except SessionLost offers a button that calls
                    // onUpdateContext.
                    if (state.access != AttendanceMarksAccess.SessionLost) {
                        GaldavikSecondaryButton("Volver a consultar", onUpdateContext, Modifier.fillMaxWidth())
                    }
                }
            } else {
                // The bar reports -1 or +1 to viewModel.move. The size of one step is decided
                // there, not here.
                item("period") { MarksPeriodBar(state, viewModel::move) }
                when (state.view) {
                    AttendanceMarksView.Week -> item("week") { AttendanceWeekCalendar(state, viewModel::selectDate) }
                    AttendanceMarksView.Month -> item("month") { AttendanceMonthCalendar(state, viewModel::selectDate) }
                    AttendanceMarksView.Year -> {
                        // Year view always shows the twelve months of the selected date's year,
                        // split into rows of `columns`. That gives four rows of three, or six rows
                        // of two when compact. Each row key is built from the first month in its
                        // chunk, so keys stay unique within one year.
                        val months = (1..12).map { YearMonth.of(state.selectedDate.year, it) }
                        months.chunked(columns).forEach { chunk ->
                            item("year-${chunk.first()}") {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth(),
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Each mini month gets its own bucket from state.months, which
                                    // is null if not fetched yet, and the current state.month for
                                    // highlighting. It also gets ensureMonth, presumably so it can
                                    // request its data, and selectMonth.
                                    chunk.forEach { month ->
                                        AttendanceMiniMonth(
                                            month,
                                            state.month,
                                            state.months[month],
                                            viewModel::ensureMonth,
                                            viewModel::selectMonth,
                                            Modifier.weight(1f),
                                        )
                                    }
                                    // Short final rows are padded with weighted spacers so mini
                                    // months keep equal widths. Since 12 divides evenly by both 2
                                    // and 3, every chunk is currently full and this adds nothing.
                                    repeat(columns - chunk.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                        item("year-tip") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(GaldavikDesignSystem.shapes.large)
                                    .background(colors.primary.copy(alpha = 0.045f))
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                GaldavikIcon(AttendanceVisuals.calendar, tint = colors.primary, size = 26.dp)
                                BasicText(
                                    "Selecciona un mes para consultar sus marcaciones.",
                                    style = typography.body.copy(colors.textSecondary)
                                )
                            }
                        }
                    }
                }
                if (state.view != AttendanceMarksView.Year) {
                    // A week can span two months, so both the start month and the month six days
                    // later are listed. distinct() collapses them when the week lies in one month.
                    // For example, a week starting on the 29th of a 31-day month ends on the 4th
                    // of the next month and produces two load rows.
                    val loadMonths = if (state.view == AttendanceMarksView.Week) {
                        listOf(YearMonth.from(state.weekStart), YearMonth.from(state.weekStart.plusDays(6))).distinct()
                    } else listOf(state.month)
                    // Each month gets its own load-status row, keyed by the month, whose retry or
                    // load-more action calls viewModel.loadMore for that month.
                    loadMonths.forEach { month -> item("load-$month") { MarksMonthLoad(state.months[month], month) { viewModel.loadMore(month) } } }
                    item("summary") { AttendanceMarksSummary(state) }
                    // Both management lambdas read state.selectedDate from the state this
                    // composition received.
                    item("manage") { AttendanceManagementCard({ onCorrectMark(state.selectedDate) }, { onJustifyAbsence(state.selectedDate) }, onOpenRequests) }
                }
                // Week view explains per-mark dots. Month view shares the second wording with Year
                // view, which describes whole days.
                item("legend") {
                    BasicText(
                        if (state.view == AttendanceMarksView.Week) "Los puntos de color indican marcaciones oficiales. Gris: sin marcación confirmada. Anillo: consulta pendiente."
                        else "Verde: con marcaciones oficiales. Gris: sin marcaciones confirmadas. Anillo: consulta pendiente o incompleta.",
                        style = typography.bodySmall.copy(colors.textSecondary)
                    )
                }
            }
            // navigationBarsPadding adds the system bar inset to the 24dp spacer so the last item
            // can scroll clear of the navigation bar.
            item("bottom") { Spacer(Modifier.navigationBarsPadding().height(24.dp)) }
        }
    }
}

/**
 * A segmented pill with one tab per AttendanceMarksView entry, in declaration order, each with
 * equal weight. The semantics mark the row as a selectable group and each tab's selected state for
 * accessibility.
 */
@Composable
private fun MarksViewSelector(selectedView: AttendanceMarksView, onSelect: (AttendanceMarksView) -> Unit) {
    val colors = GaldavikDesignSystem.colors; val pill = GaldavikDesignSystem.shapes.pill
    Row(
        Modifier.fillMaxWidth().clip(pill).background(colors.track).padding(3.dp).semantics { selectableGroup() },
        Arrangement.Start,
        Alignment.Top
    ) {
        AttendanceMarksView.entries.forEach { item ->
            val selected = selectedView == item
            // The unselected brush is a two-stop gradient of the same track color, which gives a
            // flat fill matching the container while both branches still pass a Brush.
            val colorbrush = if (selected) {
                Brush.horizontalGradient(listOf(colors.primaryLight, colors.primary))
            } else {
                Brush.horizontalGradient(listOf(colors.track, colors.track))
            }
            // Clip and background come before galdavikClickable, and padding comes last. This
            // keeps the click area and its feedback shaped like the pill and includes the vertical
            // padding in the touch target.
            BasicText(
                item.label,
                Modifier.weight(1f).clip(pill).background(
                    brush = colorbrush
                )
                    .galdavikClickable(pill, role = Role.Tab, onClick = { onSelect(item) })

                    .semantics { this.selected = selected }.padding(vertical = 10.dp),
                GaldavikDesignSystem.typography.label.copy(
                    if (selected) colors.onPrimary else colors.textSecondary,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

/**
 * Builds a period title for the current view and places it between back and forward controls that
 * report -1 and +1 through onMove.
 */
@Composable
private fun MarksPeriodBar(state: MyAttendanceMarksState, onMove: (Int) -> Unit) {
    val colors = GaldavikDesignSystem.colors
    val title = when (state.view) {
        AttendanceMarksView.Week -> {
            val start = state.weekStart; val end = start.plusDays(6)
            val fmt = DateTimeFormatter.ofPattern("d MMM", attendanceMarksLocale)
            // If the week starts and ends in the same month, only the day numbers differ, for
            // example "3 – 9 de" followed by the full month name and year. Otherwise each end
            // shows its day, abbreviated month and year, so weeks that cross a year stay
            // unambiguous.
            if (YearMonth.from(start) == YearMonth.from(end)) "${start.dayOfMonth} – ${end.dayOfMonth} de ${end.format(DateTimeFormatter.ofPattern("MMMM 'de' yyyy", attendanceMarksLocale))}"
            else "${start.format(fmt)} ${start.year} – ${end.format(fmt)} ${end.year}"
        }
        AttendanceMarksView.Month -> state.month.marksTitle()
        AttendanceMarksView.Year -> state.selectedDate.year.toString()
    }
    Row(Modifier.fillMaxWidth().clip(GaldavikDesignSystem.shapes.control).background(colors.primary.copy(alpha = 0.045f)), Arrangement.Start, Alignment.CenterVertically) {
        // Each arrow box is 44dp, giving a fixed touch target. Because only an icon is visible,
        // the box carries both a click label and a content description for screen readers.
        Box(Modifier.size(44.dp).galdavikClickable(onClickLabel = "Periodo anterior", onClick = { onMove(-1) }).semantics { contentDescription = "Periodo anterior" }, Alignment.Center) {
            GaldavikIcon(GaldavikIcons.back, tint = colors.textPrimary, size = 18.dp)
        }
        BasicText(
            title, Modifier.weight(1f).padding(vertical = 10.dp),
            GaldavikDesignSystem.typography.label.copy(
                colors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
        Box(Modifier.size(44.dp).galdavikClickable(onClickLabel = "Periodo siguiente", onClick = { onMove(1) }).semantics { contentDescription = "Periodo siguiente" }, Alignment.Center) {
            GaldavikIcon(GaldavikIcons.chevronRight, tint = colors.textPrimary, size = 24.dp)
        }
    }
}

/**
 * Draws a decorative wave across the lower part of the canvas. Every coordinate is a fraction of
 * the canvas width or height, so the shape scales with whatever size the caller passes.
 */
@Composable private fun MarksWeekWave(modifier: Modifier) {
    val colors = GaldavikDesignSystem.colors
    Canvas(modifier) {
        // The first band lies between an upper curve running from 77% to 84% of the height and a
        // lower curve returning at 94%. Its control points above 1.0 bend the lower edge toward
        // the bottom.
        val fill1 = Path().apply { moveTo(0f, size.height * .77f); cubicTo(size.width * .35f, size.height * .98f, size.width * .64f, size.height * .87f, size.width, size.height * .84f); lineTo(size.width, size.height * .94f); cubicTo(size.width * .57f, size.height * .84f, size.width * .48f, size.height * 1.06f, 0f, size.height * .94f); close() }
        drawPath(fill1, colors.primary.copy(alpha = .045f))
        // The second band starts on a curve running from 85% to 89% of the height and is closed
        // along the bottom edge, so it fills to the bottom.
        val fill2 = Path().apply { moveTo(0f, size.height * .85f); cubicTo(size.width * .50f, size.height * 1.02f, size.width * .64f, size.height * .87f, size.width, size.height * .89f); lineTo(size.width, size.height); lineTo(0f, size.height); close() }
        drawPath(fill2, colors.accent.copy(alpha = .06f))
        // An open path, so it is only stroked, as a 0.6dp line running from 95% to 91% of the
        // height.
        val line = Path().apply { moveTo(0f, size.height * .95f); cubicTo(size.width * .46f, size.height * 1.08f, size.width * .65f, size.height * .88f, size.width, size.height * .91f) }
        drawPath(line, colors.accent.copy(alpha = .5f), style = Stroke(0.6.dp.toPx()))
    }
}

/**
 * Branch order matters. An error wins first. Next, `loading != false` is true both for a null
 * bucket and for one still loading, so a month with no bucket reads as being fetched. Past that
 * branch the bucket is non-null, which lets the next check read complete directly. A complete
 * bucket renders nothing.
 */
@Composable private fun MarksMonthLoad(bucket: AttendanceMarksMonth?, month: YearMonth, onLoad: () -> Unit) {
    val typography = GaldavikDesignSystem.typography; val colors = GaldavikDesignSystem.colors
    when {
        // Retry and load-more both invoke onLoad, which the screen wires to loading more records
        // for this month.
        bucket?.error != null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { GaldavikMessage(bucket.error, tone = GaldavikTone.Error); GaldavikSecondaryButton("Reintentar ${month.shortTitle()}", onLoad, Modifier.fillMaxWidth()) }
        bucket?.loading != false -> BasicText("Consultando ${month.marksTitle().lowercase(attendanceMarksLocale)}…", style = typography.bodySmall.copy(colors.textSecondary))
        !bucket.complete -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicText("Consulta parcial de ${month.marksTitle().lowercase(attendanceMarksLocale)}. Los días sin registros aún no están confirmados.", style = typography.bodySmall.copy(colors.textSecondary))
            GaldavikSecondaryButton("Cargar más registros", onLoad, Modifier.fillMaxWidth())
        }
    }
}
