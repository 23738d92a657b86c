/*
 * Access outcomes for the absence screen; submitting requires Ready, starting at Loading.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AttendanceAbsenceAccess {
    Loading,
    Ready,
    NoWorkplace,
    Forbidden,
    SessionLost,
}
