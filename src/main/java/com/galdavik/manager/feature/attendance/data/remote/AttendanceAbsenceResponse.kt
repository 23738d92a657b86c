/*
 * Holds the server's reply for an absence justification, with every field nullable so callers must
 * handle any value missing from the body.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceAbsenceResponse(
    val publicId: UUID?,
    val from: String?,
    val to: String?,
    val timeZone: String?,
    val reason: String?,
    val explanation: String?,
    val submittedAt: String?,
    val state: AttendanceRequestState?,
    val documents: List<AttendanceAbsenceDocumentResponse>?,
    val decisions: List<AttendanceDecisionResponse>? = null,
    val classification: AttendanceAbsenceClassificationResponse? = null,
)
