/*
 * Hands the incident response to checked() and returns its result, with no check beyond that call.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentResponse

internal suspend fun closeIncidentValidation(
    response: AttendanceIncidentResponse,
): AttendanceIncidentResponse = response.checked()
