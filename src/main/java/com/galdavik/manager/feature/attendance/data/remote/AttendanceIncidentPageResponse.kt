/*
 * Wraps one page of incident items with paging counts; every field is nullable.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendanceIncidentPageResponse(
    val items: List<AttendanceIncidentResponse>?,
    val page: Int?,
    val size: Int?,
    val totalElements: Long?,
    val totalPages: Long?,
)
