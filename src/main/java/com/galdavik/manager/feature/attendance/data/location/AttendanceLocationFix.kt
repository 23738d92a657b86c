/*
 * Immutable location sample, aged on elapsedRealtimeNanos, with capturedAtMillis as wall-clock
 * time.
 */
package com.galdavik.manager.feature.attendance.data.location

data class AttendanceLocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val capturedAtMillis: Long,
    val elapsedRealtimeNanos: Long
)
