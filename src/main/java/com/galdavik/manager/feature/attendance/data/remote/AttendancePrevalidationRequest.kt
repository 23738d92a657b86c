/*
 * Wraps one reported location, which, unlike the fields of the response types here, cannot be
 * null.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendancePrevalidationRequest(
    val location: ReportedAttendanceLocation
)
