/*
 * Carries an incident closure request; its idempotency key is drawn once per instance, so
 * resending the same object reuses that key.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentClosure
import java.util.UUID

class AttendanceIncidentClosureOperation(
    internal val context: AttendanceContext,
    val incidentPublicId: UUID,
    val request: AttendanceIncidentClosure,
) {
    val idempotencyKey: UUID = UUID.randomUUID()
}
