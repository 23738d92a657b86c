/*
 * Request body that confirms one attendance mark, with the expected version, the reported location
 * and the uploaded photo id.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceConfirmationRequest(
    val type: AttendanceMarkType,
    val expectedVersion: Long,
    val location: ReportedAttendanceLocation,
    val photoUploadPublicId: UUID,
)
