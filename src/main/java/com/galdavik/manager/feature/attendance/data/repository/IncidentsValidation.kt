/*
 * Returns whatever checked() yields for an incident page, adding no test of its own.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentPageResponse

internal suspend fun incidentsValidation(
    response: AttendanceIncidentPageResponse,
): AttendanceIncidentPageResponse = response.checked()
