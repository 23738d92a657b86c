/*
 * Declares a suspend step over an absence response that returns the same type; the shared instance
 * returns the result of checked().
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceResponse

internal fun interface SubmitAbsenceCheck {
    suspend operator fun invoke(response: AttendanceAbsenceResponse): AttendanceAbsenceResponse
}

// Validates a submitted absence before it is handed out.
internal val submitAbsenceCheck = SubmitAbsenceCheck { response -> response.checked() }
