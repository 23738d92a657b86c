/*
 * Holds one page of request summaries with its paging counts, and the list and every count may be
 * null.
 */
package com.galdavik.manager.feature.attendance.data.remote

data class AttendanceRequestPageResponse(
    val items: List<AttendanceRequestSummaryResponse>?,
    val page: Int?,
    val size: Int?,
    val totalElements: Long?,
    val totalPages: Long?
)
