package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AttendancePhoto

/** Bound reference to [MyAttendanceViewModel.discardPhoto]. */
internal fun MyAttendanceViewModel.discardPhotoRef(): (AttendancePhoto) -> Unit = this::discardPhoto
