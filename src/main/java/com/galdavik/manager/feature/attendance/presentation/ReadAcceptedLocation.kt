/*
 * Reads one location fix while showing the Reading state, and copies its accuracy into a
 * caller-held ref.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation

import kotlin.jvm.internal.Ref

internal suspend fun MyAttendanceViewModel.readAcceptedLocation(
    accuracyMeters: Ref.ObjectRef<Double?>,
    freshReadingOnly: Boolean
): ReportedAttendanceLocation {
    mutableGps.value = AttendanceGpsState.Reading
    val fix = readLocation(freshReadingOnly)
    // Overwritten on every read, so after a retry this holds the fresh fix's accuracy.
    accuracyMeters.element = fix.accuracyMeters
    return fix
}
