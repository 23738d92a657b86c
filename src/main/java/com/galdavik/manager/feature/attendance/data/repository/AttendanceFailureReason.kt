/*
 * Classifies attendance failures: context and session problems, permission, request and
 * business-rule rejections, photo limits, rate limiting, server, connection and unreadable
 * responses.
 */
package com.galdavik.manager.feature.attendance.data.repository

enum class AttendanceFailureReason {
    ContextRequired,
    ContextChanged,
    UnsupportedRole,
    SessionLost,
    Forbidden,
    CsrfInvalid,
    InvalidRequest,
    WorkdayUnavailable,
    NotFound,
    Conflict,
    BusinessRule,
    PhotoTooLarge,
    UnsupportedPhoto,
    RateLimited,
    Server,
    Connection,
    InvalidResponse,
}
