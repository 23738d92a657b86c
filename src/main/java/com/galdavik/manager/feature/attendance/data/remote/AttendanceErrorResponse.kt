/*
 * Carries an error code, its message and whether the caller can continue.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendanceErrorResponse(val canContinue: Boolean?, val code: String?, val message: String?)
