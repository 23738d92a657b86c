package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCheckResponse
import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation
import com.galdavik.manager.feature.attendance.data.repository.AttendanceFailure

import kotlin.Pair

/** Reads GPS once, then retries with one fresh reading when validation fails with a location-quality code. */
internal suspend fun validateAttendanceFix(
    read: suspend (freshReadingOnly: Boolean) -> ReportedAttendanceLocation,
    validate: suspend (ReportedAttendanceLocation) -> AttendanceCheckResponse,
): Pair<ReportedAttendanceLocation, AttendanceCheckResponse> {
    val first = read(false)
    try {
        return first to validate(first)
    } catch (failure: AttendanceFailure) {
        // Failures outside the location-quality set are rethrown without another read.
        if (failure.code !in ConfirmableLocationFailureCodes) throw failure
        val fresh = read(true)
        // The same capture time means the device returned the same fix again, so the first failure
        // is rethrown.
        if (fresh.capturedAt == first.capturedAt) throw failure
        // A second failure propagates, so there are at most two reads and validations.
        return fresh to validate(fresh)
    }
}

/** Failures that may be caused by one poor, stale, or future-dated device fix. */
private val ConfirmableLocationFailureCodes = setOf("OUTSIDE_LOCATION", "LOCATION_UNCERTAIN", "LOCATION_INACCURATE", "LOCATION_STALE", "LOCATION_FROM_FUTURE")
