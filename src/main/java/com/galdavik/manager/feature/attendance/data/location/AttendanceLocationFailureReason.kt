/*
 * Lists the reasons a location could not be obtained for attendance.
 */
package com.galdavik.manager.feature.attendance.data.location

enum class AttendanceLocationFailureReason {
    PermissionDenied,
    Approximate,
    Disabled,
    Timeout,
    Inaccurate,
    Stale,
    Unavailable
}
