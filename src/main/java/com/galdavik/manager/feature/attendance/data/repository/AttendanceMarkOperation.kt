/*
 * Carries an attendance confirmation for one workday; the idempotency key defaults to a new random
 * value unless the caller supplies one.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceConfirmationRequest
import java.util.UUID

class AttendanceMarkOperation(
    internal val context: AttendanceContext,
    val workdayPublicId: UUID,
    val request: AttendanceConfirmationRequest,
    val idempotencyKey: UUID = UUID.randomUUID(),
)
