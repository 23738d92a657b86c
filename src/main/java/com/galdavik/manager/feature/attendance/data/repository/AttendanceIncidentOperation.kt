/*
 * Carries a new incident report; the idempotency key is generated at construction, so retries with
 * this instance share one key.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentReport
import java.util.UUID

class AttendanceIncidentOperation(
    internal val context: AttendanceContext,
    val request: AttendanceIncidentReport,
) {
    val idempotencyKey: UUID = UUID.randomUUID()
}
