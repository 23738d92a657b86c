/*
 * Fixed set of GPS attendance actions; ordinal values follow declaration order.
 */
package com.galdavik.manager.feature.attendance.presentation

internal enum class AttendanceGpsAction {
    Retry,
    RefreshWorkday,
    UpdateContext,
    Close,
}
