/*
 * Declares a suspend step over an incident response that returns the same type; the report
 * instance returns what checked() yields.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentResponse

internal fun interface ReportIncidentCheck {
    suspend operator fun invoke(response: AttendanceIncidentResponse): AttendanceIncidentResponse
}

// Validates a reported incident before it is handed out.
internal val reportIncidentCheck = ReportIncidentCheck { response -> response.checked() }
