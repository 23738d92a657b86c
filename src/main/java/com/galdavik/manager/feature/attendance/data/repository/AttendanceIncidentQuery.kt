/*
 * Holds paging and filter values for an incident listing; validate applies the shared page and
 * range checks and throws through invalidRequest on any violation.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceDiagnostic
import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentState
import java.time.LocalDate
import java.util.UUID

data class AttendanceIncidentQuery(
    val page: Int = 0,
    val size: Int = 20,
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    val state: AttendanceIncidentState? = null,
    val diagnostic: AttendanceDiagnostic? = null,
    val workerPublicId: UUID? = null,
) {
    internal fun validate(supervision: Boolean) {
        validatePage(page, size)
        // Unlike history, the range cap is 30 days for every caller.
        validateRange(from, to, 30)
        if (!supervision && workerPublicId != null) invalidRequest()
    }
}
