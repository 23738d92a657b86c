/*
 * Pairs a captured attendance photo with the camera-start approval that allowed it.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AttendancePhoto

class AttendancePhotoResult(
    val approval: AttendanceCameraStart,
    val photo: AttendancePhoto,
)
