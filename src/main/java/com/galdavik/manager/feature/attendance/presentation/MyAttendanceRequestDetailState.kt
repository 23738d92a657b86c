/*
 * Immutable UI state for an attendance request detail screen, holding access status, load and
 * error messages, the fetched correction or absence record, pending document drafts and attachment
 * progress flags.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionResponse

/**
 * The defaults form the initial state before any load: access Loading and loading true, with no
 * record, no drafts and attaching turned off.
 */
data class MyAttendanceRequestDetailState(
	val access: MyRequestsAccess = MyRequestsAccess.Loading,
	val message: String? = null,
	val loading: Boolean = true,
	val error: String? = null,
	val correction: AttendanceCorrectionResponse? = null,
	val absence: AttendanceAbsenceResponse? = null,
	val pending: List<AbsenceDocumentDraft> = emptyList(),
	val canAttach: Boolean = false,
	val attaching: Boolean = false,
	val addingDocument: Boolean = false,
	val attachError: String? = null
)
