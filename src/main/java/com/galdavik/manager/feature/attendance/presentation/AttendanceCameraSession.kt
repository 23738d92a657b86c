/*
 * Pairs a numeric session id with the camera start data it belongs to.
 */
package com.galdavik.manager.feature.attendance.presentation

class AttendanceCameraSession(
    val id: Long,
    val approval: AttendanceCameraStart
)
