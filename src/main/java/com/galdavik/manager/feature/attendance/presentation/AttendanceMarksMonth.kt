/*
 * Holds one month of recorded attendance days together with the paging position and load status
 * used while fetching them.
 */
package com.galdavik.manager.feature.attendance.presentation

data class AttendanceMarksMonth(
    val days: List<RecordedAttendanceDay> = emptyList(),
    val nextPage: Int = 0,
    val totalPages: Long? = null,
    val totalElements: Long? = null,
    val complete: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
