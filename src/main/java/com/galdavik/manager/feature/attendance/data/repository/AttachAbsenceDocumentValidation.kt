/*
 * Passes an absence document response through checked() and returns whatever that yields, with no
 * test of its own.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceDocumentResponse

internal suspend fun attachAbsenceDocumentValidation(
    response: AttendanceAbsenceDocumentResponse,
): AttendanceAbsenceDocumentResponse = response.checked()
