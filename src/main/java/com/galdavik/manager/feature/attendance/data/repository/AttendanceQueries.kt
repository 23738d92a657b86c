/*
 * Shared checks for query objects; each throws an AttendanceFailure with reason InvalidRequest on
 * bad input.
 */
package com.galdavik.manager.feature.attendance.data.repository

import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal fun validatePage(page: Int, size: Int) {
    if (page !in 0..1000 || size !in 1..100) invalidRequest()
}

internal fun validateRange(from: LocalDate?, to: LocalDate?, maxDays: Long) {
    if ((from == null) != (to == null)) invalidRequest()
    // A lone bound is rejected above; the 1st to the 31st of a month counts 30 days and passes a
    // 30-day cap.
    if (from != null && to != null && (from > to || ChronoUnit.DAYS.between(from, to) > maxDays)) invalidRequest()
}

fun invalidRequest(): Nothing = throw AttendanceFailure(AttendanceFailureReason.InvalidRequest)
