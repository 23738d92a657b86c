/*
 * Builds, per operation, a suspend step that checks a correction response and returns it only when
 * it echoes the request that was sent.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionResponse

internal fun interface SubmitCorrectionCheck {
    suspend operator fun invoke(
        response: AttendanceCorrectionResponse,
    ): AttendanceCorrectionResponse
}

// Validates the correction and makes sure it matches the workday and type that were sent.
internal fun submitCorrectionCheck(operation: AttendanceCorrectionOperation) =
    SubmitCorrectionCheck { response ->
        val checked = response.checked()
        // Compares the result of checked(), not the raw response; a differing workday id or a
        // differing type reaches invalidResponse().
        if (checked.workdayPublicId != operation.request.workdayPublicId ||
            checked.type != operation.request.type
        ) {
            invalidResponse()
        }
        checked
    }
