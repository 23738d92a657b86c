/*
 * Holds the login screen's state as one immutable value: typed credentials, password visibility,
 * per-field errors, submission flag, failure reason and signed-in identity.
 */
package com.galdavik.manager.feature.auth.login.presentation

import com.galdavik.manager.core.auth.model.AuthenticatedIdentity
import com.galdavik.manager.core.network.error.AuthenticationFailureReason

/**
 * The defaults give an empty, idle form with every error, failure and identity null; since every
 * field is a val, any change needs a new instance, such as one from copy().
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val passwordVisible: Boolean = false,
    val emailError: LoginFieldError? = null,
    val passwordError: LoginFieldError? = null,
    val isSubmitting: Boolean = false,
    val failureReason: AuthenticationFailureReason? = null,
    val authenticatedIdentity: AuthenticatedIdentity? = null,
)
