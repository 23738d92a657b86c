/*
 * Declares a suspend step over an attendance page response that returns the same type; the
 * supervised instance returns whatever checked() produces.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendancePageResponse

internal fun interface SupervisedHistoryCheck {
    suspend operator fun invoke(response: AttendancePageResponse): AttendancePageResponse
}

// Validates a page of supervised history before it is handed out.
internal val supervisedHistoryCheck = SupervisedHistoryCheck { response -> response.checked() }
