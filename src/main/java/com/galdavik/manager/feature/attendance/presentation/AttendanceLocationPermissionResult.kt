/*
 * Carries a location permission outcome: precise and approximate grants, permanent denial, and an
 * attempt number.
 */
package com.galdavik.manager.feature.attendance.presentation

internal data class AttendanceLocationPermissionResult(
    val attempt: Long,
    val precise: Boolean,
    val approximate: Boolean,
    val permanentlyDenied: Boolean,
)
