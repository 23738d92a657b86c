/*
 * Shows the attendance records of the selected date as cards, each with a status pill and a row of
 * mark circles. AttendanceMarksSummary reads the month entry and the records for
 * state.selectedDate, then takes one of two paths. If there are no records, it shows a placeholder
 * that depends on whether that month is loading or complete. Otherwise it builds one card per
 * record and hands the record's status to RecordedDayStatus and its marks to RecordedMarkProgress.
 * The state is only read here; nothing is written back.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galdavik.manager.core.designsystem.components.GaldavikIcon
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.SkeletonBlock
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.remote.AttendanceStatus

@Composable
fun AttendanceMarksSummary(state: MyAttendanceMarksState) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    // The lookup can yield null. The empty-date branch treats null like loading and shows the
    // skeleton. The footer at the end treats null as an incomplete query.
    val month = state.months[state.month]
    val records = state.records(state.selectedDate)
    // This branch ends with the return below, so an empty date never reaches the card list.
    if (records.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            BasicText(
                state.selectedDate.marksTitle(),
                style = typography.subtitle.copy(colors.textPrimary, fontWeight = FontWeight.Bold)
            )
            state.siteName?.let {
                BasicText("Sede: $it", style = typography.body.copy(colors.textSecondary))
            }
            // While the month is null or still loading, a 72dp skeleton stands in for the message.
            // This avoids stating that no days exist before the query has finished.
            if (month == null || month.loading) {
                SkeletonBlock(Modifier.fillMaxWidth().height(72.dp))
            } else {
                // Only a complete month may say that no days were recorded, and the text adds that
                // this does not mean absence. An incomplete month says instead that the query has
                // not finished.
                BasicText(
                    if (month.complete) {
                        "Sin jornadas registradas para esta fecha. Esto no implica ausencia."
                    } else {
                        "La consulta de esta fecha todavía no está completa."
                    },
                    style = typography.body.copy(colors.textSecondary)
                )
            }
        }
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // In the Week view each card gets a faint primary tint and 16dp of padding. Every other
        // view uses the plain surface colour with no padding.
        records.forEach { record ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(GaldavikDesignSystem.shapes.large)
                    .background(
                        if (state.view == AttendanceMarksView.Week) {
                            colors.primary.copy(alpha = 0.045f)
                        } else {
                            colors.surface
                        }
                    )
                    .padding(if (state.view == AttendanceMarksView.Week) 16.dp else 0.dp)
            ) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // The status pill drops below the title when the card is narrower than 300dp
                    // or the font scale is above 1.15. For example, a 320dp card at font scale 1.3
                    // stacks, while the same card at 1.0 keeps the pill to the right.
                    val stacked = maxWidth < 300.dp || LocalDensity.current.fontScale > 1.15f
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                BasicText(
                                    record.date.marksTitle(),
                                    style = typography.subtitle.copy(colors.textPrimary, fontWeight = FontWeight.Bold)
                                )
                                state.siteName?.let {
                                    BasicText("Sede: $it", style = typography.body.copy(colors.textSecondary))
                                }
                            }
                            // stacked is checked twice, here and after the Row, so the pill is
                            // placed exactly once in either layout.
                            if (!stacked) {
                                Spacer(Modifier.width(8.dp))
                                RecordedDayStatus(record.status)
                            }
                        }
                        if (stacked) RecordedDayStatus(record.status)
                    }
                }
                // The schedule line appears only when it helps tell records apart. That is when
                // the date holds two or more records, or when this record is marked overnight.
                if (records.size > 1 || record.overnight) {
                    Spacer(Modifier.height(8.dp))
                    BasicText(
                        record.schedule,
                        style = typography.bodySmall.copy(colors.textSecondary)
                    )
                }
                // The 20dp gap sits above the mark row, whose connecting line is drawn 20dp down
                // inside its own box.
                Spacer(Modifier.height(20.dp))
                RecordedMarkProgress(record.marks)
                // Truncated records get a note that only a limited summary of events is shown.
                if (record.truncated) {
                    Spacer(Modifier.height(8.dp))
                    BasicText(
                        "Se muestra el resumen limitado de eventos que proporciona GALDAVIK.",
                        style = typography.bodySmall.copy(colors.textSecondary)
                    )
                }
            }
        }
        // This footer is added after all cards when the month is null or not complete, because
        // more records for the date may still be missing.
        if (month == null || !month.complete) {
            BasicText(
                "La consulta está incompleta; puede haber otras jornadas en esta fecha.",
                style = typography.bodySmall.copy(colors.textSecondary)
            )
        }
    }
}

@Composable
private fun RecordedDayStatus(status: AttendanceStatus) {
    val colors = GaldavikDesignSystem.colors
    // COMPLETED and IN_PROGRESS share the completed tint. Every other status falls to the warning
    // colour.
    val tint = when (status) {
        AttendanceStatus.COMPLETED,
        AttendanceStatus.IN_PROGRESS -> AttendanceVisuals.completed
        else -> colors.warning
    }
    Row(
        Modifier
            .clip(GaldavikDesignSystem.shapes.pill)
            .background(tint.copy(alpha = 0.10f))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only COMPLETED gets the success icon. IN_PROGRESS keeps the completed tint but shows the
        // clock icon.
        GaldavikIcon(
            if (status == AttendanceStatus.COMPLETED) GaldavikIcons.success else AttendanceVisuals.clock,
            tint,
            size = 17.dp
        )
        // COMPLETED gets a fixed label. All other statuses take their text from
        // AttendanceVisuals.statusLabel.
        BasicText(
            if (status == AttendanceStatus.COMPLETED) "Jornada completa" else AttendanceVisuals.statusLabel(status),
            style = GaldavikDesignSystem.typography.bodySmall.copy(tint, fontWeight = FontWeight.Medium)
        )
    }
}

@Composable
private fun RecordedMarkProgress(marks: List<MyAttendanceMark>) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Box(Modifier.fillMaxWidth()) {
        // The connecting line runs from 1/8 to 7/8 of the width, at 20dp down, which is the
        // vertical centre of the 40dp circles at the top of each column. For example, with four
        // equally weighted marks the column centres fall at 1/8, 3/8, 5/8 and 7/8, so the line
        // joins the first circle to the last.
        Canvas(Modifier.matchParentSize()) {
            val start = size.width / 8f
            val end = size.width * 7f / 8f
            val y = 20.dp.toPx()
            drawLine(
                colors.border,
                Offset(start, y),
                Offset(end, y),
                strokeWidth = 1.dp.toPx()
            )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each mark takes an equal share of the width, through weight(1f), whatever the number
            // of marks.
            marks.forEach { mark ->
                val present = mark.officialTimes.isNotEmpty()
                Column(
                    Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) {
                            contentDescription = "${AttendanceVisuals.label(mark.type)}: " +
                                if (present) mark.officialTimes.joinToString(", ") else "Sin marcación confirmada"
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(if (present) AttendanceVisuals.color(mark.type) else colors.track),
                        contentAlignment = Alignment.Center
                    ) {
                        GaldavikIcon(
                            if (present) GaldavikIcons.check else AttendanceVisuals.markIcon(mark.type, true),
                            if (present) {
                                // BREAK_END draws its check in the primary text colour. Every
                                // other present type uses onPrimary on its coloured circle.
                                if (mark.type == AttendanceMarkType.BREAK_END) colors.textPrimary else colors.onPrimary
                            } else {
                                colors.disabledContent
                            },
                            size = 24.dp
                        )
                    }
                    BasicText(
                        AttendanceVisuals.label(mark.type),
                        style = typography.bodySmall.copy(
                            colors.textSecondary,
                            textAlign = TextAlign.Center
                        )
                    )
                    // Multiple times are stacked one per line. The tnum feature gives tabular
                    // digits, so times line up across columns.
                    BasicText(
                        if (present) mark.officialTimes.joinToString("\n") else "—",
                        style = typography.body.copy(
                            colors.textPrimary,
                            fontWeight = FontWeight.Bold,
                            fontFeatureSettings = "tnum",
                            textAlign = TextAlign.Center
                        )
                    )
                }
            }
        }
    }
}
