/*
 * Closed set of problem kinds that the GPS attendance code distinguishes.
 */
package com.galdavik.manager.feature.attendance.presentation

/**
 * A when over this enum must handle every entry unless it has an else branch, so adding an entry
 * forces updates there.
 */
internal enum class AttendanceGpsProblem {
    PermissionDenied,
    Approximate,
    Disabled,
    Timeout,
    Inaccurate,
    Stale,
    Uncertain,
    Outside,
    Unavailable,
    Forbidden,
    ContextChanged,
    WorkdayChanged,
    MarkInterval,
    NotConfigured,
    Connectivity,
    Server,
}
