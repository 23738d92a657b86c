/*
 * Prevalidates a GPS fix with the repository for the request's workday, publishing the Validating
 * state just before the call.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCheckResponse
import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation

import java.util.concurrent.CancellationException

internal suspend fun MyAttendanceViewModel.prevalidateLocation(
    request: MyAttendanceViewModel.GpsRequest,
    fix: ReportedAttendanceLocation
): AttendanceCheckResponse {
    // A request whose GPS context no longer matches is cancelled before any state change or
    // repository call.
    if (!gpsContextMatches(request)) throw CancellationException("Workplace changed")
    mutableGps.value = AttendanceGpsState.Validating
    return repository.prevalidate(request.mark.workdayPublicId, fix)
}
