/*
 * Holds paging and filter values for an attendance history request; validate rejects invalid
 * combinations by throwing through invalidRequest.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceStatus
import java.time.LocalDate
import java.util.UUID

data class AttendanceHistoryQuery(
    val page: Int = 0,
    val size: Int = 20,
    val date: LocalDate? = null,
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    val status: AttendanceStatus? = null,
    val search: String? = null,
    val workerPublicId: UUID? = null,
) {
    internal fun validate(supervision: Boolean) {
        validatePage(page, size)
        // A single date cannot be combined with either range bound.
        if (date != null && (from != null || to != null)) invalidRequest()
        validateRange(from, to, if (supervision) 30 else 365)
        // Without supervision, search and worker filters are forbidden entirely.
        if ((search?.length ?: 0) > 120 || (!supervision && (search != null || workerPublicId != null))) {
            invalidRequest()
        }
    }
}
