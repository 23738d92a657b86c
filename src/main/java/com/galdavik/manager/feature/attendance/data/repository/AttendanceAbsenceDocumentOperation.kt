/*
 * Bundles an absence document upload with its context; each instance draws a random idempotency
 * key unless one is passed.
 */
package com.galdavik.manager.feature.attendance.data.repository

import java.util.UUID

class AttendanceAbsenceDocumentOperation(
    internal val context: AttendanceContext,
    val absencePublicId: UUID,
    val upload: AttendancePhotoUpload,
    val idempotencyKey: UUID = UUID.randomUUID(),
)
