/*
 * Correction request as the server reports it, with its state, its requested and submitted times,
 * any linked adjustment and the decisions made on it.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

/**
 * Every field is nullable, but only decisions has a default (null), so it is the only field a
 * caller can leave out when constructing one.
 */
data class AttendanceCorrectionResponse(
    val publicId: UUID?,
    val workdayPublicId: UUID?,
    val workDate: String?,
    val type: AttendanceMarkType?,
    val requestedLocalAt: String?,
    val timeZone: String?,
    val requestedAt: String?,
    val reason: String?,
    val incidentPublicId: UUID?,
    val submittedAt: String?,
    val state: AttendanceRequestState?,
    val adjustmentPublicId: UUID?,
    val decisions: List<AttendanceDecisionResponse>? = null,
)
