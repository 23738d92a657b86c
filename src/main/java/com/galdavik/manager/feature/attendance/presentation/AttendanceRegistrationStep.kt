/*
 * Lists the registration stages, where Failed and Registered are the two non-busy end states.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AttendanceRegistrationStep {
    Preparing,
    Uploading,
    Confirming,
    Reconciling,
    Refreshing,
    Failed,
    Registered,
}
