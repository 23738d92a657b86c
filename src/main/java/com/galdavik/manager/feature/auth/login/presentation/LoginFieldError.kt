package com.galdavik.manager.feature.auth.login.presentation

/**
 * Client-side check that failed for a login field: left empty, or not a valid value.
 */
enum class LoginFieldError {
    Required,
    Invalid,
}
