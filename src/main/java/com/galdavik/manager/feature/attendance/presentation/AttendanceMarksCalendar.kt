/*
 * Draws three attendance calendars from caller-held state: a seven-day strip, a Monday-first month
 * grid, and a small month card that paints one dot per day on a canvas. Every view judges a day
 * the same way: a filled coloured dot means an official mark was found. A filled grey dot means
 * the month's query completed with nothing found. A hollow dot means the data is incomplete or
 * missing. Taps only report the chosen date or month through callbacks, so selection, loading and
 * month buckets live in the caller's state. CalendarDot and weekLetters are shared by the first
 * two views.
 */
package com.galdavik.manager.feature.attendance.presentation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavik.manager.core.designsystem.components.galdavikClickable
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import java.time.LocalDate
import java.time.YearMonth

/**
 * Lays out seven equal-width cells from state.weekStart, each showing a weekday letter, the day
 * number and one dot per AttendanceMarkType in entries order. A type counts as present only when
 * some record for that date has a mark of that type with nonempty officialTimes.
 */
@Composable
internal fun AttendanceWeekCalendar(
    state: MyAttendanceMarksState,
    onSelect: (LocalDate) -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The letter comes from weekLetters[index], not from date.dayOfWeek, so the labels match
        // the dates only when weekStart is a Monday.
        repeat(7) { index ->
            val date = state.weekStart.plusDays(index.toLong())
            val selected = date == state.selectedDate
            val records = state.records(date)
            // The bucket is looked up by the date's own month, so a week that crosses a month edge
            // consults two buckets. For example, a week starting on 29 March mixes March and April
            // coverage.
            val monthState = state.months[YearMonth.from(date)]
            // A missing bucket counts as not covered. A completed month still counts as not
            // covered for a day if any of its records is truncated.
            val covered = monthState?.complete == true && records.none { it.truncated }
            // present holds one boolean per entry, in entries order. Both the spoken description
            // and the dots read it by the same index i.
            val present = AttendanceMarkType.entries.map { type ->
                records.any { day -> day.marks.any { it.type == type && it.officialTimes.isNotEmpty() } }
            }
            val shape = GaldavikDesignSystem.shapes.control
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 84.dp)
                    .clip(shape)
                    .background(if (selected) colors.primary else colors.primary.copy(alpha = 0.045f))
                    .galdavikClickable(shape) { onSelect(date) }
                    .semantics(mergeDescendants = true) {
                        this.selected = selected
                        // Each type is announced as registered when present, as having no
                        // confirmed mark when covered, and otherwise as an incomplete query. These
                        // three cases mirror the coloured, grey and hollow dot states.
                        contentDescription = date.marksTitle() + ". " + AttendanceMarkType.entries.mapIndexed { i, type ->
                            AttendanceVisuals.label(type) + if (present[i]) ": registrada" else if (covered) ": sin marcación confirmada" else ": consulta incompleta"
                        }.joinToString(". ")
                    }
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    weekLetters[index],
                    style = typography.bodySmall.copy(color = if (selected) Color.White else colors.textSecondary),
                )
                BasicText(
                    date.dayOfMonth.toString(),
                    style = typography.subtitle.copy(
                        color = if (selected) Color.White else colors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        fontFeatureSettings = "tnum",
                    ),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    AttendanceMarkType.entries.forEachIndexed { i, type ->
                        CalendarDot(
                            color = if (present[i]) AttendanceVisuals.color(type) else colors.disabledContent,
                            hollow = !present[i] && !covered,
                            selected = selected,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows every week touching state.month with one dot per in-month day. Days from neighbouring
 * months are drawn greyed and carry no dot.
 */
@Composable
internal fun AttendanceMonthCalendar(
    state: MyAttendanceMarksState,
    onSelect: (LocalDate) -> Unit,
) {
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val visibleMonth = state.month
    // Only the visible month's bucket is read, so completeness for every in-month cell comes from
    // this single value.
    val bucket = state.months[visibleMonth]
    // Monday-first grid that spans every week touching the visible month
    val first = visibleMonth.atDay(1)
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so leading is the number of
    // previous-month days placed before day 1.
    val leading = first.dayOfWeek.value - 1
    val start = first.minusDays(leading.toLong())
    // This is a ceiling division by seven. A 31-day month starting on Sunday gives (6 + 31 + 6) /
    // 7 = 6 weeks. A 28-day February starting on Monday gives (0 + 28 + 6) / 7 = 4 weeks.
    val weeks = (leading + visibleMonth.lengthOfMonth() + 6) / 7
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(GaldavikDesignSystem.shapes.control)
                .background(colors.primary.copy(alpha = 0.045f)),
            verticalAlignment = Alignment.Top,
        ) {
            weekLetters.forEach { day ->
                BasicText(
                    day,
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                    style = typography.bodySmall.copy(color = colors.textSecondary, textAlign = TextAlign.Center),
                )
            }
        }
        for (week in 0 until weeks) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                for (day in 0 until 7) {
                    val date = start.plusDays((week * 7 + day).toLong())
                    val inMonth = YearMonth.from(date) == visibleMonth
                    val selected = date == state.selectedDate
                    // marked requires inMonth, so overflow days never show a mark even when
                    // records exist for them.
                    val marked = inMonth && state.records(date).any { it.hasEvents }
                    val shape = GaldavikDesignSystem.shapes.control
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clip(shape)
                            .background(
                                when {
                                    selected -> colors.primary
                                    inMonth -> colors.primary.copy(alpha = 0.045f)
                                    else -> colors.track.copy(alpha = 0.6f)
                                },
                            )
                            .galdavikClickable(shape, inMonth) { onSelect(date) }
                            .semantics(mergeDescendants = true) {
                                this.selected = selected
                                // The branches are checked in order, and the out-of-month text
                                // takes precedence. Only a completed bucket lets an unmarked day
                                // be announced as confirmed empty.
                                contentDescription = date.marksTitle() + when {
                                    !inMonth -> ", fuera del mes mostrado"
                                    marked -> ", con marcaciones oficiales"
                                    bucket?.complete == true -> ", sin marcaciones confirmadas"
                                    else -> ", consulta pendiente o incompleta"
                                }
                            }
                            .padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        BasicText(
                            date.dayOfMonth.toString(),
                            style = typography.body.copy(
                                color = when {
                                    selected -> Color.White
                                    inMonth -> colors.textPrimary
                                    else -> colors.disabledContent
                                },
                                fontWeight = FontWeight.Medium,
                                fontFeatureSettings = "tnum",
                            ),
                        )
                        // Out-of-month cells get a spacer the same 6.dp size as CalendarDot, so
                        // every cell in a row keeps the same height.
                        if (inMonth) {
                            CalendarDot(
                                color = if (marked) AttendanceVisuals.completed else colors.disabledContent,
                                hollow = !marked && bucket?.complete != true,
                                selected = selected,
                            )
                        } else {
                            Spacer(Modifier.size(6.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one month as a tappable card with a dot thumbnail and a status line, and reports a tap
 * as that month through onSelect.
 */
@Composable
internal fun AttendanceMiniMonth(
    month: YearMonth,
    selectedMonth: YearMonth,
    bucket: AttendanceMarksMonth?,
    onLoad: (YearMonth) -> Unit,
    onSelect: (YearMonth) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The effect is keyed on the month and on whether the bucket is null. onLoad therefore fires
    // on first composition, on a month change, and again whenever the bucket appears or
    // disappears.
    LaunchedEffect(month, bucket == null) { onLoad(month) }

    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography
    val selected = month == selectedMonth
    val shape = GaldavikDesignSystem.shapes.large
    // markedDays is empty when the bucket is null, so a missing bucket draws no marked days.
    val markedDays = bucket?.days?.filter { it.hasEvents }?.map { it.date }?.toSet().orEmpty()
    // The checks run in order: loading wins over error, and error wins over complete. A bucket
    // that is both loading and failed is announced as loading.
    val state = when {
        bucket?.loading == true -> "consultando registros"
        bucket?.error != null -> "error de consulta"
        bucket?.complete == true -> "${markedDays.size} días con marcaciones oficiales"
        else -> "consulta incompleta"
    }
    Column(
        modifier = modifier
            .clip(shape)
            .background(
                brush = if (selected) {
                    Brush.verticalGradient(listOf(colors.primaryLight, colors.primary))
                } else {
                    // The two stops share one colour, which gives a flat fill through the same
                    // Brush overload used by the selected gradient.
                    Brush.verticalGradient(
                        listOf(colors.primary.copy(alpha = 0.045f), colors.primary.copy(alpha = 0.045f)),
                    )
                },
            )
            .galdavikClickable(shape) { onSelect(month) }
            .semantics(mergeDescendants = true) {
                this.selected = selected
                contentDescription = month.marksTitle() + ", $state. Abrir mes."
            }
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BasicText(
            month.shortTitle(),
            style = typography.label.copy(
                color = if (selected) Color.White else colors.textPrimary,
                fontWeight = FontWeight.Bold,
            ),
        )
        Spacer(Modifier.height(6.dp))
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
        ) {
            // One dot per day on a 7x6 Monday-first grid
            val firstWeekday = month.atDay(1).dayOfWeek.value - 1
            val cellWidth = size.width / 7f
            // Six rows always suffice. A 31-day month starting on Sunday puts its last day at
            // index 6 + 30 = 36, which is row 5, the sixth row.
            val rowHeight = size.height / 6f
            // The radius is capped at a quarter of the cell width, so dots shrink rather than
            // overlap on narrow cards.
            val dayRadius = minOf(2.4.dp.toPx(), cellWidth * 0.25f)
            repeat(month.lengthOfMonth()) { zeroBasedDay ->
                val date = month.atDay(zeroBasedDay + 1)
                // Take a month starting on Wednesday (firstWeekday 2). Day 10 has zeroBasedDay 9,
                // giving gridIndex 11, which is column 4 (Friday) in row 1. Its centre is (4.5 ×
                // cellWidth, 1.5 × rowHeight).
                val gridIndex = firstWeekday + zeroBasedDay
                val center = Offset(
                    x = (gridIndex % 7 + 0.5f) * cellWidth,
                    y = (gridIndex / 7 + 0.5f) * rowHeight,
                )
                val marked = date in markedDays
                // On the selected card the dots use the accent colour or translucent white, so
                // they stay visible against the gradient.
                val dotColor = when {
                    selected && marked -> colors.accent
                    selected -> Color.White.copy(alpha = 0.7f)
                    marked -> AttendanceVisuals.completed
                    else -> colors.disabledContent.copy(alpha = 0.65f)
                }
                // Dots are filled when the day is marked or the month is complete. Otherwise they
                // are drawn as thin outlines at half alpha, matching the hollow state of
                // CalendarDot.
                if (marked || bucket?.complete == true) {
                    drawCircle(color = dotColor, radius = dayRadius, center = center)
                } else {
                    drawCircle(
                        color = dotColor.copy(alpha = 0.5f),
                        radius = dayRadius,
                        center = center,
                        style = Stroke(width = 0.7.dp.toPx()),
                    )
                }
            }
        }
        // A complete month shows an empty footer. The 14.dp minimum height keeps complete and
        // incomplete cards the same height.
        BasicText(
            when {
                bucket?.loading == true -> "Cargando…"
                bucket?.error != null -> "Error de consulta"
                bucket?.complete == true -> ""
                else -> "Consulta parcial"
            },
            modifier = Modifier.heightIn(min = 14.dp),
            style = typography.bodySmall.copy(
                color = if (selected) Color.White else colors.textSecondary,
                fontSize = 9.sp,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/**
 * Draws a 6.dp circle. Hollow dots get a transparent fill with a border. On a selected cell, a
 * grey no-mark dot is lightened to translucent white so it shows on the primary background.
 */
@Composable
private fun CalendarDot(color: Color, hollow: Boolean, selected: Boolean) {
    Box(
        modifier = Modifier
            .size(6.dp)
            .clip(CircleShape)
            .background(
                when {
                    hollow -> Color.Transparent
                    // Comparing against disabledContent is how a no-mark dot is recognised, since
                    // callers pass that colour for unmarked days.
                    selected && color == GaldavikDesignSystem.colors.disabledContent -> Color.White.copy(alpha = 0.65f)
                    else -> color
                },
            )
            .border(
                width = if (selected) 0.6.dp else if (hollow) 0.8.dp else 0.dp,
                color = if (selected) Color.White.copy(alpha = 0.75f) else color.copy(alpha = 0.55f),
                shape = CircleShape,
            ),
    )
}

/**
 * These are the Monday-to-Sunday initials in grid order: index 0 is Monday, matching the
 * dayOfWeek.value - 1 offsets used above.
 */
private val weekLetters = listOf("L", "M", "M", "J", "V", "S", "D")
