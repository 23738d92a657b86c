package com.galdavik.manager.feature.auth.login.data.remote

/**
 * JSON body of the login call: the trimmed email and the password as typed.
 */
data class LoginRequest(
    val email: String,
    val password: String,
)
