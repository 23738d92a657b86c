/*
 * Returns whatever checked() yields for a history page, with no check of its own.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendancePageResponse

internal suspend fun historyValidation(
    response: AttendancePageResponse,
): AttendancePageResponse = response.checked()
