/*
 * Pairs one mark type with its events, and either one may be null.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendanceMarkSlotResponse(
    val type: AttendanceMarkType?,
    val events: List<AttendanceEventResponse>?,
)
