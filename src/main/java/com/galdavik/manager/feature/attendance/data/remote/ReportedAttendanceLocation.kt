/*
 * Holds a reported position with its accuracy and capture time, each field nullable.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class ReportedAttendanceLocation(
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Double?,
    val capturedAt: String?,
)
