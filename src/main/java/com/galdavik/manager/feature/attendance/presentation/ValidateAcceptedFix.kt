package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCheckResponse
import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation

import kotlin.Pair
import kotlin.jvm.internal.Ref

/** Reads and prevalidates a GPS fix for [request], recording the fix accuracy in [accuracyMeters]. */
internal suspend fun MyAttendanceViewModel.validateAcceptedFix(accuracyMeters: Ref.ObjectRef<Double?>, request: MyAttendanceViewModel.GpsRequest): Pair<ReportedAttendanceLocation, AttendanceCheckResponse> =
    validateAttendanceFix({ readAcceptedLocation(accuracyMeters, it) }, { prevalidateLocation(request, it) })
