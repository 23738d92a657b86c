/*
 * Holds immutable UI state for the attendance camera screen: its session and stage, a readiness
 * flag, a capture counter, the taken photo, a message and a settings flag.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AttendancePhoto

data class AttendanceCameraState(
    val session: AttendanceCameraSession,
    val stage: AttendanceCameraStage,
    val ready: Boolean = false,
    val captureId: Long = 0,
    val photo: AttendancePhoto? = null,
    val message: String? = null,
    val settings: Boolean = false,
)
