package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceStatus
import java.time.LocalDate
import java.util.UUID

/** A recorded attendance day with its schedule and marks. */
data class RecordedAttendanceDay(
    val publicId: UUID,
    val date: LocalDate,
    val status: AttendanceStatus,
    val schedule: String,
    val overnight: Boolean,
    val marks: List<MyAttendanceMark>,
    val truncated: Boolean,
) {
    /** True when any mark carries an official time. */
    val hasEvents: Boolean get() = marks.any { it.officialTimes.isNotEmpty() }
}
