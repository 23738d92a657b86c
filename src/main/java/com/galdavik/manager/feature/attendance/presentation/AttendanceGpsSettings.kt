/*
 * Public two-value enum for GPS attendance settings, visible outside the module, unlike the
 * internal enums beside it.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AttendanceGpsSettings {
    AppPermissions,
    LocationServices,
}
