/*
 * Checks a correction response through checked() and accepts it only when its public id equals the
 * requested correction id.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionResponse
import java.util.UUID

internal suspend fun ownCorrectionValidation(
    correction: UUID,
    response: AttendanceCorrectionResponse,
): AttendanceCorrectionResponse {
    val checked = response.checked()
    // A mismatch goes to invalidResponse(), which cannot return normally, so only a matching
    // response reaches the return.
    if (checked.publicId != correction) invalidResponse()
    return checked
}
