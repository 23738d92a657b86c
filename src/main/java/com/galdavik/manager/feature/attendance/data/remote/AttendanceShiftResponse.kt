/*
 * Carries one shift's work date, start and end as unparsed strings.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendanceShiftResponse(
    val workDate: String,
    val startsAt: String,
    val endsAt: String,
)
