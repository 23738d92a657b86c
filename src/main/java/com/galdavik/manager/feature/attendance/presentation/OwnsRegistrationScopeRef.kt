package com.galdavik.manager.feature.attendance.presentation

/** Bound reference to [MyAttendanceViewModel.ownsRegistrationScope]. */
internal fun MyAttendanceViewModel.ownsRegistrationScopeRef(): (AttendanceCameraStart) -> Boolean =
    this::ownsRegistrationScope
