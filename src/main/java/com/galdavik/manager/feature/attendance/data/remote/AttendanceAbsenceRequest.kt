/*
 * Outgoing absence request; to and locationPublicId are optional, and locationPublicId defaults to
 * null.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceAbsenceRequest(
    val from: String,
    val to: String?,
    val reason: String,
    val explanation: String,
    val locationPublicId: UUID? = null
)
