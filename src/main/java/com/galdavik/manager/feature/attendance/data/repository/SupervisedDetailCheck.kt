/*
 * Declares a suspend step over a single day response that returns the same type; the supervised
 * instance returns what checked() gives.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceDayResponse

internal fun interface SupervisedDetailCheck {
    suspend operator fun invoke(response: AttendanceDayResponse): AttendanceDayResponse
}

// Validates a supervised day detail before it is handed out.
internal val supervisedDetailCheck = SupervisedDetailCheck { response -> response.checked() }
