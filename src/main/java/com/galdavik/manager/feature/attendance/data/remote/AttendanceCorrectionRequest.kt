/*
 * Request body asking to correct a workday's mark to a local time, with a reason and an optional
 * incident id that defaults to null.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceCorrectionRequest(
    val workdayPublicId: UUID,
    val type: AttendanceMarkType,
    val requestedLocalAt: String,
    val reason: String,
    val incidentPublicId: UUID? = null,
)
