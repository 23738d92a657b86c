/*
 * Lists the seven stages a camera capture flow can report, including Error.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AttendanceCameraStage {
    Preparing,
    Permission,
    Preview,
    Capturing,
    Processing,
    Review,
    Error
}
