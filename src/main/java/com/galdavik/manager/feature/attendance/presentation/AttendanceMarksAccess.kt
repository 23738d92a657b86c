/*
 * Access states for attendance marks: loading, ready, or one of several failures.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AttendanceMarksAccess {
    Loading,
    Ready,
    NoWorkplace,
    Forbidden,
    SessionLost
}
