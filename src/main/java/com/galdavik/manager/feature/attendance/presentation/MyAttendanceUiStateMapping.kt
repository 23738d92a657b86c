/*
 * Turns the current-attendance response into a screen state, with dates and times formatted in
 * Spanish (Peru) and shown in the response's time zones. Assigned shifts are summarised first.
 * With no workday the result is NoWorkday; otherwise the workday's marks, next action and planned
 * schedule form a Content state. A missing required field, a wrong mark list or a plan with only
 * one bound raises AttendanceFailure with InvalidResponse through orAttendanceBlock.
 */
package com.galdavik.manager.feature.attendance.presentation

import android.annotation.SuppressLint
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCurrentResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.remote.AttendanceStatus
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

@SuppressLint("NewApi")
internal fun AttendanceCurrentResponse.toMyAttendanceState(
    siteName: String,
): MyAttendanceUiState {
    // The top-level time zone is read only inside this lambda, so with no assigned shifts its
    // absence never fails.
    val shiftSummaries = assignedShifts.orEmpty().map { shift ->
        val zone = ZoneId.of(timeZone.orAttendanceBlock())
        val start = Instant.parse(shift.startsAt).atZone(zone)
        val end = Instant.parse(shift.endsAt).atZone(zone)
        // A shift ending on a later calendar day is flagged with the days it spans, as the planned
        // shift is below.
        val days = ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate())
        // Counts calendar dates, not hours: a shift from 22:00 on the 5th to 06:00 on the 6th
        // gives 1 and " (+1 día)", while a same-day shift gives no suffix.
        val suffix = when { days == 1L -> " (+1 día)"; days > 1L -> " (+$days días)"; else -> "" }
        "${LocalDate.parse(shift.workDate).dateLabel()} · ${start.format(timeFormatter)} – ${end.format(timeFormatter)}$suffix"
    }
    val workday = workday ?: return MyAttendanceUiState.NoWorkday(
        dateLabel = LocalDate.parse(businessDate.orAttendanceBlock()).dateLabel(), siteName = siteName, shifts = shiftSummaries,
    )
    val zone = ZoneId.of(workday.timeZone.orAttendanceBlock())
    val workdayStatus = workday.status.orAttendanceBlock()
    val rawMarks = workday.marks.orAttendanceBlock()
    // Requires exactly one mark per type: equal counts together with equal type sets rule out
    // duplicates, so the single call below always finds one match.
    if (rawMarks.size != AttendanceMarkType.entries.size ||
        rawMarks.map { it.type }.toSet() != AttendanceMarkType.entries.toSet()
    ) {
        throw AttendanceFailure(AttendanceFailureReason.InvalidResponse)
    }
    // Marks follow the enum's declaration order, not the order the server sent them in.
    val marks = AttendanceMarkType.entries.map { type ->
        val mark = rawMarks.single { it.type == type }
        MyAttendanceMark(
            type = type,
            officialTimes = mark.events.orAttendanceBlock().map { event ->
                Instant.parse(event.occurredAt.orAttendanceBlock()).atZone(zone).format(timeFormatter)
            },
        )
    }
    // No action is offered once the workday is completed or awaits review, even if a next mark is
    // sent; when an action is offered, its id and version must be present.
    val markToStart = workday.nextMark?.takeIf {
        workdayStatus !in setOf(AttendanceStatus.COMPLETED, AttendanceStatus.REVIEW_REQUIRED)
    }?.let { type ->
        MyAttendanceMarkStart(
            workdayPublicId = workday.workdayPublicId.orAttendanceBlock(),
            expectedVersion = workday.workdayVersion.orAttendanceBlock(),
            type = type,
        )
    }
    val planStart = workday.plannedStartAt?.let {
        Instant.parse(it).atZone(zone)
    }
    val planEnd = workday.plannedEndAt?.let {
        Instant.parse(it).atZone(zone)
    }
    // The planned start and end must both be present or both be absent.
    if ((planStart == null) != (planEnd == null)) {
        throw AttendanceFailure(AttendanceFailureReason.InvalidResponse)
    }
    val plan = if (planStart != null && planEnd != null) {
        val endSuffix = ChronoUnit.DAYS.between(planStart.toLocalDate(), planEnd.toLocalDate())
            .let {
                when {
                    it == 1L -> " (+1 día)"
                    it > 1L -> " (+$it días)"
                    else -> ""
                }
            }
        "${planStart.format(timeFormatter)} – ${planEnd.format(timeFormatter)}$endSuffix"
    } else "Sin horario asignado"

    return MyAttendanceUiState.Content(MyAttendanceDay(
        dateLabel = LocalDate.parse(workday.workDate.orAttendanceBlock()).dateLabel(),
        siteName = siteName,
        scheduleLabel = plan,
        shifts = shiftSummaries,
        status = workdayStatus,
        nextAction = markToStart,
        marks = marks,
        eventsTruncated = workday.eventsTruncated.orAttendanceBlock(),
    ))
}

private val attendanceLocale = Locale.forLanguageTag("es-PE")

/**
 * Yields a lowercase label such as "lunes, 5 de mayo"; dateLabel then capitalises the first
 * letter.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", attendanceLocale)

private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", attendanceLocale)

private fun LocalDate.dateLabel(): String = format(dateFormatter)
    .replaceFirstChar { char ->
        char.titlecase(attendanceLocale)
    }

@SuppressLint("NewApi")
private fun <T> T?.orAttendanceBlock(): T {
    return this ?: throw AttendanceFailure(AttendanceFailureReason.InvalidResponse)
}
