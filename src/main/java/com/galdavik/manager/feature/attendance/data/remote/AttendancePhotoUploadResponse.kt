/*
 * Pairs a nullable upload UUID with an expiry that is kept as an unparsed string.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendancePhotoUploadResponse(
    val uploadPublicId: UUID?,
    val expiresAt: String?
)
