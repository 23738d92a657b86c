/*
 * Names the three states that a request summary can report, starting with EN_REVIEW.
 */
package com.galdavik.manager.feature.attendance.data.remote

enum class AttendanceRequestState {
    EN_REVIEW,
    APPROVED,
    REJECTED
}
