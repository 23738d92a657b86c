/*
 * Checks the day response through checked(), then rejects it unless it belongs to the requested
 * workday.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceDayResponse
import java.util.UUID

internal suspend fun detailValidation(
    workday: UUID,
    response: AttendanceDayResponse,
): AttendanceDayResponse {
    val checked = response.checked()
    // A reply for any other workday id goes to invalidResponse(), which never returns.
    if (checked.workdayPublicId != workday) invalidResponse()
    return checked
}
