/*
 * Records one decision: who acted, what action, the reason and when.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceDecisionResponse(val publicId: UUID?, val actorPublicId: UUID?, val action: String?, val reason: String?, val decidedAt: String?)
