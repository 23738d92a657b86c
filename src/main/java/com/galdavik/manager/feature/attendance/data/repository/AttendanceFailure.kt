/*
 * Throwable failure whose message is the reason's name, with an optional status, code, backend
 * text and idempotency key, plus an outcome-unknown flag.
 */
package com.galdavik.manager.feature.attendance.data.repository

import java.util.UUID

class AttendanceFailure(
    val reason: AttendanceFailureReason,
    val status: Int? = null,
    val code: String? = null,
    val backendMessage: String? = null,
    val outcomeUnknown: Boolean = false,
    val idempotencyKey: UUID? = null,
) : RuntimeException(reason.name)
