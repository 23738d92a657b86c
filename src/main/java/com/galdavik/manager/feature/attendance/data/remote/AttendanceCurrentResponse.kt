/*
 * Carries the current business date, time zone, workday and any assigned shifts.
 */
package com.galdavik.manager.feature.attendance.data.remote

/**
 * The assigned shifts default to null when not given.
 */
data class AttendanceCurrentResponse(val businessDate: String?, val timeZone: String?, val workday: AttendanceDayResponse?, val assignedShifts: List<AttendanceShiftResponse>? = null)
