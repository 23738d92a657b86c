/*
 * Declares a suspend step over an incident response that returns the same type; the supervised
 * instance returns whatever checked() yields.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentResponse

internal fun interface SupervisedIncidentCheck {
    suspend operator fun invoke(response: AttendanceIncidentResponse): AttendanceIncidentResponse
}

// Validates a supervised incident before it is handed out.
internal val supervisedIncidentCheck = SupervisedIncidentCheck { response -> response.checked() }
