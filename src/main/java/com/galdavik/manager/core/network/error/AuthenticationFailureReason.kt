/*
 * Categories of authentication failure; CsrfManager raises Server and InvalidResponse.
 */
package com.galdavik.manager.core.network.error

enum class AuthenticationFailureReason {
    InvalidRequest,
    InvalidCredentials,
    CsrfInvalid,
    SessionLost,
    Forbidden,
    Connection,
    Server,
    InvalidResponse,
}
