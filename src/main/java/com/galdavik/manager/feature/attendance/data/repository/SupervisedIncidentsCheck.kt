/*
 * Gives incident-page validation an internal suspend entry point that just delegates to
 * `checked()`.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentPageResponse

internal suspend fun AttendanceIncidentPageResponse.checkSupervisedIncidents(): AttendanceIncidentPageResponse =
    checked()
