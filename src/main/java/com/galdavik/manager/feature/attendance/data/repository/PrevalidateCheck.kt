/*
 * Declares a suspend step over an attendance check response that returns the same type; the shared
 * instance returns the result of checked().
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCheckResponse

internal fun interface PrevalidateCheck {
    suspend operator fun invoke(response: AttendanceCheckResponse): AttendanceCheckResponse
}

// Validates the prevalidation result before it is handed out.
internal val prevalidateCheck = PrevalidateCheck { response -> response.checked() }
