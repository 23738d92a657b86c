/*
 * Here requestedMark and reason are non-null, while workdayPublicId, location and
 * photoUploadPublicId may be null.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceIncidentReport(
    val workdayPublicId: UUID?,
    val requestedMark: AttendanceMarkType,
    val reason: String,
    val location: ReportedAttendanceLocation?,
    val photoUploadPublicId: UUID?,
)
