/*
 * Names the recovery actions a registration state can carry alongside its current step.
 */
package com.galdavik.manager.feature.attendance.presentation

enum class AttendanceRegistrationRecovery {
    Continue,
    RetryPhoto,
    Reconcile,
    SameRequest,
    Retake,
    RefreshWorkday,
    RefreshCurrent,
    Close,
}
