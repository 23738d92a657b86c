/*
 * Bundles a correction request with its context; the idempotency key is always random, drawn once
 * per instance.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionRequest
import java.util.UUID

class AttendanceCorrectionOperation(
    internal val context: AttendanceContext,
    val request: AttendanceCorrectionRequest,
) {
    val idempotencyKey: UUID = UUID.randomUUID()
}
