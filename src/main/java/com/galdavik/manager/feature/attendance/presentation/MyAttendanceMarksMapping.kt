/*
 * Turns dates and months into capitalized Peruvian Spanish titles. It also converts an
 * AttendanceDayResponse into a RecordedAttendanceDay, and throws AttendanceFailure with
 * InvalidResponse when a required field is null or the mark slots don't match. Times are shown as
 * HH:mm in the response's own zone, with a day-offset suffix relative to the work date.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceDayResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailureReason
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

val attendanceMarksLocale: Locale = Locale.forLanguageTag("es-PE")
private val dayTitle = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", attendanceMarksLocale)
private val monthTitle = DateTimeFormatter.ofPattern("MMMM yyyy", attendanceMarksLocale)
private val officialTime = DateTimeFormatter.ofPattern("HH:mm", attendanceMarksLocale)

fun LocalDate.marksTitle(): String =
    format(dayTitle).replaceFirstChar { it.titlecase(attendanceMarksLocale) }

fun YearMonth.marksTitle(): String =
    format(monthTitle).replaceFirstChar { it.titlecase(attendanceMarksLocale) }

fun YearMonth.shortTitle(): String =
    month.getDisplayName(TextStyle.SHORT, attendanceMarksLocale)
        .removeSuffix(".")
        .replaceFirstChar { it.titlecase(attendanceMarksLocale) }

// Any missing or inconsistent field is reported as an invalid response.
fun AttendanceDayResponse.toRecordedDay(): RecordedAttendanceDay {
    fun malformed(): Nothing = throw AttendanceFailure(AttendanceFailureReason.InvalidResponse)

    val date = LocalDate.parse(workDate ?: malformed())
    val zone = ZoneId.of(timeZone ?: malformed())
    val slots = marks ?: malformed()
    // associateBy keeps only the last slot of each type, so a repeated type shrinks the key set.
    // The check below compares the slot count as well as the keys to catch that case.
    val byType = slots.associateBy { it.type }
    // Exactly one slot per mark type is expected.
    if (slots.size != AttendanceMarkType.entries.size || byType.keys != AttendanceMarkType.entries.toSet()) malformed()
    // Marks are listed in enum declaration order because the loop walks the entries, not the
    // slots. getValue cannot miss because the keys were checked just above.
    val entryMarks = AttendanceMarkType.entries.map { type ->
        MyAttendanceMark(type, (byType.getValue(type).events ?: malformed()).map {
            formatTime(zone, date, it.occurredAt ?: malformed())
        })
    }
    val starts = plannedStartAt
    val ends = plannedEndAt
    // Planned start and end must be both present or both absent.
    if ((starts == null) != (ends == null)) malformed()
    val publicId = workdayPublicId ?: malformed()
    val dayStatus = status ?: malformed()
    val scheduleText = if (starts == null || ends == null) {
        "Sin horario asignado"
    } else "${formatTime(zone, date, starts)} – ${formatTime(zone, date, ends)}"
    // True when start and end fall on different local dates in the response zone, for example a
    // 22:00 start with a 06:00 end.
    val overnight = starts != null && ends != null &&
        Instant.parse(starts).atZone(zone).toLocalDate() != Instant.parse(ends).atZone(zone).toLocalDate()
    return RecordedAttendanceDay(publicId, date, dayStatus,
        scheduleText, overnight, entryMarks, eventsTruncated ?: malformed())
}

private fun formatTime(zone: ZoneId, date: LocalDate, raw: String): String {
    val local = Instant.parse(raw).atZone(zone)
    val days = ChronoUnit.DAYS.between(date, local.toLocalDate())
    // An event at 01:30 on the day after the work date gives "01:30 (+1 día)". Two days before
    // gives " (-2 días)", because the number keeps its minus sign.
    val suffix = when { days == 0L -> ""; days == 1L -> " (+1 día)"; days > 0 -> " (+$days días)"; days == -1L -> " (-1 día)"; else -> " ($days días)" }
    return local.format(officialTime) + suffix
}
