package com.galdavik.manager.feature.attendance.data.remote

/**
 * Body of the supervised close call; the reason is trimmed-length checked before sending.
 */
data class AttendanceIncidentClosure(val reason: String)
