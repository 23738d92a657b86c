/*
 * Records the action, actor UUID and time of a decision, with the action and time left as nullable
 * strings.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceRequestResolution(
    val action: String?,
    val actorPublicId: UUID?,
    val decidedAt: String?
)
