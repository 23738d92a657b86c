/*
 * Accepts a confirmation only if it repeats the request's type and photo id and moves the workday
 * version forward.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceConfirmationResponse

internal suspend fun confirmValidation(
    operation: AttendanceMarkOperation,
    response: AttendanceConfirmationResponse,
): AttendanceConfirmationResponse {
    val checked = response.checked()
    if (
        checked.type == operation.request.type &&
        checked.photoPublicId == operation.request.photoUploadPublicId &&
        checkNotNull(checked.continuation?.workdayVersion) > operation.request.expectedVersion
    ) return checked
    invalidResponse()
}
