/*
 * Holds a center point, radius, and accuracy and age limits, each of which may be null.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendancePerimeterResponse(
    val latitude: Double?,
    val longitude: Double?,
    val radiusMeters: Double?,
    val maxAccuracyMeters: Double?,
    val maxAgeSeconds: Long?
)
