/*
 * Describes one request in a list by its type, from and to bounds, state, submission time and
 * resolution. Dates stay unparsed strings, and every field, publicId included, may be null.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceRequestSummaryResponse(
    val type: AttendanceRequestType?,
    val publicId: UUID?,
    val from: String?,
    val to: String?,
    val summary: String?,
    val state: AttendanceRequestState?,
    val submittedAt: String?,
    val resolution: AttendanceRequestResolution?
)
