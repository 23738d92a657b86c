package com.galdavik.manager.feature.attendance.presentation

internal enum class AttendanceGpsSettings {
    AppPermissions,
    LocationServices,
}
