/*
 * Lists the failure kinds a ContextFailure can carry; each value is a bare name with no extra
 * data.
 */
package com.galdavik.manager.feature.context.data.repository

internal enum class ContextFailureReason {
    SessionLost,
    CsrfInvalid,
    Forbidden,
    Unavailable,
    InvalidSelection,
    Connection,
    Server,
    InvalidResponse,
}
