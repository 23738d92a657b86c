/*
 * Wraps one page of attendance days with its page number, size and totals, all of them nullable.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendancePageResponse(
    val items: List<AttendanceDayResponse>?,
    val page: Int?,
    val size: Int?,
    val totalElements: Long?,
    val totalPages: Long?,
)
