/*
 * Holds one attendance incident as received from the remote side; every field is nullable, so a
 * missing value arrives as null instead of failing construction.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

/**
 * Mark and state fields use the shared enums, while reportedAt and photoExpiresAt stay raw strings
 * and are not parsed here.
 */
data class AttendanceIncidentResponse(
    val publicId: UUID?,
    val workerPublicId: UUID?,
    val experience: String?,
    val workdayPublicId: UUID?,
    val workdayVersion: Long?,
    val requestedMark: AttendanceMarkType?,
    val nextMark: AttendanceMarkType?,
    val reportedAt: String?,
    val reason: String?,
    val diagnostic: AttendanceDiagnostic?,
    val diagnosticBasis: String?,
    val reportedLocation: ReportedAttendanceLocation?,
    val perimeter: AttendancePerimeterResponse?,
    val verifiedPhotoUploadPublicId: UUID?,
    val photoStatus: String?,
    val photoExpiresAt: String?,
    val state: AttendanceIncidentState?,
    val decision: AttendanceIncidentDecisionResponse?,
)
