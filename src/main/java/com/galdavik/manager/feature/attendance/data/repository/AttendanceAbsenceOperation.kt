/*
 * Bundles an absence request with its context; reusing one instance keeps its idempotency key,
 * while a fresh instance draws a new one.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceRequest
import java.util.UUID

class AttendanceAbsenceOperation(
    internal val context: AttendanceContext,
    val request: AttendanceAbsenceRequest,
    val idempotencyKey: UUID = UUID.randomUUID(),
)
