/*
 * One day's attendance for display: site, schedule, shifts, status and recorded marks; nextAction
 * is null when no mark can be started, and eventsTruncated flags a cut event list.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceStatus

data class MyAttendanceDay(
    val dateLabel: String,
    val siteName: String,
    val scheduleLabel: String,
    val shifts: List<String> = emptyList(),
    val status: AttendanceStatus,
    val nextAction: MyAttendanceMarkStart?,
    val marks: List<MyAttendanceMark>,
    val eventsTruncated: Boolean
)
