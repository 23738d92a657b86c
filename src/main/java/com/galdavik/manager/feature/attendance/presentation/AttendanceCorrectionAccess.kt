/*
 * Lists the five access outcomes of the attendance correction screen, starting at Loading.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AttendanceCorrectionAccess {
    Loading,
    Ready,
    NoWorkplace,
    Forbidden,
    SessionLost,
}
