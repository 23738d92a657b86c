/*
 * Describes one workday: worker, planned times, version, status, next mark and mark slots.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

/**
 * Every field is nullable with no default, so each must be checked before use.
 */
data class AttendanceDayResponse(
    val workdayPublicId: UUID?, val workDate: String?, val timeZone: String?, val worker: AttendanceWorkerResponse?,
    val plannedStartAt: String?, val plannedEndAt: String?, val workdayVersion: Long?, val status: AttendanceStatus?,
    val nextMark: AttendanceMarkType?, val marks: List<AttendanceMarkSlotResponse>?, val eventsTruncated: Boolean?,
)
