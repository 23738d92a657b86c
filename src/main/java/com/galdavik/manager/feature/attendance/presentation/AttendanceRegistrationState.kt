/*
 * Describes registration progress as a step and detail text, with optional recovery action and GPS
 * settings.
 */
package com.galdavik.manager.feature.attendance.presentation

data class AttendanceRegistrationState(
    val step: AttendanceRegistrationStep,
    val detail: String,
    val recovery: AttendanceRegistrationRecovery? = null,
    val settings: AttendanceGpsSettings? = null,
) {
    /**
     * True for every step except Failed and Registered; for example, Uploading and Refreshing
     * count as busy.
     */
    val busy get() = step != AttendanceRegistrationStep.Failed && step != AttendanceRegistrationStep.Registered
}
