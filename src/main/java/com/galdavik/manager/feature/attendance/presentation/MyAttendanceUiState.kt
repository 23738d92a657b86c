/*
 * Closed set of states for the own-attendance screen; Content holds a built day, and the other
 * states carry a site name, a message or nothing.
 */
package com.galdavik.manager.feature.attendance.presentation

sealed interface MyAttendanceUiState {
    data class Loading(
        val siteName: String? = null,
    ) : MyAttendanceUiState

    data class NoWorkplace(
        val detail: String,
    ) : MyAttendanceUiState

    data class Content(
        val day: MyAttendanceDay,
    ) : MyAttendanceUiState

    /**
     * Chosen when the response has no workday; shifts may still list summaries of the assigned
     * shifts.
     */
    data class NoWorkday(
        val dateLabel: String?,
        val siteName: String,
        val shifts: List<String> = emptyList(),
    ) : MyAttendanceUiState

    data class Forbidden(
        val detail: String,
    ) : MyAttendanceUiState

    data class Error(
        val detail: String,
    ) : MyAttendanceUiState

    data object SessionLost : MyAttendanceUiState
}
