/*
 * Immutable screen state for attendance marks, with a view mode, a selected date, access, an
 * optional site name and message, and the loaded data for each month. month, weekStart and records
 * are derived from selectedDate and months.
 */
package com.galdavik.manager.feature.attendance.presentation

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

data class MyAttendanceMarksState(
    val view: AttendanceMarksView = AttendanceMarksView.Week,
    val selectedDate: LocalDate = LocalDate.now(),
    val access: AttendanceMarksAccess = AttendanceMarksAccess.Loading,
    val siteName: String? = null,
    val message: String? = null,
    val months: Map<YearMonth, AttendanceMarksMonth> = emptyMap(),
) {
    val month: YearMonth get() = YearMonth.from(selectedDate)
    /**
     * A Sunday steps back six days; a Monday stays unchanged.
     */
    val weekStart: LocalDate get() = selectedDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    /**
     * Empty when that date's month hasn't been loaded.
     */
    fun records(date: LocalDate): List<RecordedAttendanceDay> =
        months[YearMonth.from(date)]?.days?.filter { it.date == date }.orEmpty()
}
