/*
 * Checks the absence response through checked() and accepts it only if its public id matches the
 * requested absence.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceResponse
import java.util.UUID

internal suspend fun ownAbsenceValidation(
    absence: UUID,
    response: AttendanceAbsenceResponse,
): AttendanceAbsenceResponse {
    val checked = response.checked()
    // A different id reaches invalidResponse(), which never returns, so a mismatched response is
    // never handed back.
    if (checked.publicId != absence) invalidResponse()
    return checked
}
