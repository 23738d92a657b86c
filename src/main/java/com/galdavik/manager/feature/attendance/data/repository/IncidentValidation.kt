/*
 * Returns whatever checked() yields for a single incident response, adding no test.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentResponse

internal suspend fun incidentValidation(
    response: AttendanceIncidentResponse,
): AttendanceIncidentResponse = response.checked()
