/*
 * Models each stage of an attendance GPS check, from hidden through permission request, reading
 * and validating, ending in acceptance carrying the camera start that follows, or in failure.
 */
package com.galdavik.manager.feature.attendance.presentation

internal sealed interface AttendanceGpsState {
    data object Hidden : AttendanceGpsState
    data class RequestPermission(val attempt: Long) : AttendanceGpsState
    data object Reading : AttendanceGpsState
    data object Validating : AttendanceGpsState
    data class Accepted(val next: AttendanceCameraStart) : AttendanceGpsState

    /**
     * Unless given, a failure offers Retry, allows no report and carries no settings.
     */
    data class Failed(
        val problem: AttendanceGpsProblem,
        val message: String,
        val action: AttendanceGpsAction = AttendanceGpsAction.Retry,
        val canReport: Boolean = false,
        val settings: AttendanceGpsSettings? = null,
    ) : AttendanceGpsState

    data class ReportPending(val previous: Failed) : AttendanceGpsState
}
