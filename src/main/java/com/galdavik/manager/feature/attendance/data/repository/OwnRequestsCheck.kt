/*
 * Declares a suspend step that takes a page of request responses and returns the same type; the
 * shared instance returns whatever checked() gives back.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestPageResponse

internal fun interface OwnRequestsCheck {
    suspend operator fun invoke(response: AttendanceRequestPageResponse): AttendanceRequestPageResponse
}

// Validates a page of the user's own requests before it is handed out.
internal val ownRequestsCheck = OwnRequestsCheck { response -> response.checked() }
