/*
 * Wraps one nullable UUID that names a photo, so the value may be absent.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendancePhotoReference(
    val publicId: UUID?
)
