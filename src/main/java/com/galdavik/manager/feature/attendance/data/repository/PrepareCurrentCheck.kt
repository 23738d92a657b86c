/*
 * Declares a suspend step over the current attendance state response that returns the same type;
 * the shared instance returns what checked() produces.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCurrentResponse

internal fun interface PrepareCurrentCheck {
    suspend operator fun invoke(response: AttendanceCurrentResponse): AttendanceCurrentResponse
}

// Validates the current attendance state before it is handed out.
internal val prepareCurrentCheck = PrepareCurrentCheck { response -> response.checked() }
