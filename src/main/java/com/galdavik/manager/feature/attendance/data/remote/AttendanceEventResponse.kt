package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

/**
 * Every field is nullable and may be absent; occurredAt and recordedAt stay as unparsed strings
 * here.
 */
data class AttendanceEventResponse(
    val markPublicId: UUID?,
    val occurredAt: String?,
    val recordedAt: String?,
    val actorUserPublicId: UUID?,
    val source: String?,
    val photos: List<AttendancePhotoReference>?,
    val photosTruncated: Boolean?,
)
