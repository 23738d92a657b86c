/*
 * Holds the prevalidation reply, with every field nullable.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendanceCheckResponse(
    val canContinue: Boolean?,
    val nextMark: AttendanceMarkType?,
    val workdayVersion: Long?,
)
