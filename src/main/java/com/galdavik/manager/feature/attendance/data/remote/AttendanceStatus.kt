/*
 * Names the attendance states, from not started through completed, absent or justified.
 */
package com.galdavik.manager.feature.attendance.data.remote

enum class AttendanceStatus {
    NOT_STARTED,
    IN_PROGRESS,
    ON_BREAK,
    COMPLETED,
    REVIEW_REQUIRED,
    INCOMPLETE,
    ABSENT,
    JUSTIFIED,
}
