/*
 * Carries a decision's identifiers, unparsed closedAt text and reason; every field is nullable.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceIncidentDecisionResponse(
    val publicId: UUID?,
    val actorPublicId: UUID?,
    val closedAt: String?,
    val reason: String?,
)
