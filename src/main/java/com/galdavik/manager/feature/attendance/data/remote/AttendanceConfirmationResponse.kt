/*
 * Result of an attendance confirmation: every field is nullable, so any of them can be absent,
 * including the nested continuation check.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceConfirmationResponse(
    val markPublicId: UUID?,
    val type: AttendanceMarkType?,
    val recordedAt: String?,
    val continuation: AttendanceCheckResponse?,
    val photoPublicId: UUID?,
)
