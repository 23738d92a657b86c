/*
 * Holds a worker's identity and role, with every field nullable and so possibly absent.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceWorkerResponse(
    val publicId: UUID?,
    val firstName: String?,
    val lastName: String?,
    val role: String?,
)
