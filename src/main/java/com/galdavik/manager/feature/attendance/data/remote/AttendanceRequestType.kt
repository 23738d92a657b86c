/*
 * Names the two kinds of request that a summary can carry in its type field.
 */
package com.galdavik.manager.feature.attendance.data.remote

enum class AttendanceRequestType {
    MARK_CORRECTION,
    ABSENCE_JUSTIFICATION
}
