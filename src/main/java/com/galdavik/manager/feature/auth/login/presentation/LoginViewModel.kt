/*
 * Keeps the login screen's state in one state flow and checks email and password locally before
 * handing them to an injected suspend authenticate function. Edits clear their field's error, any
 * failure reason and any held identity. submit validates, marks the state as submitting and
 * launches the call in viewModelScope, then records either the identity or a failure reason. The
 * nested factory supplies the repository's login as that function.
 */
package com.galdavik.manager.feature.auth.login.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.auth.model.AuthenticatedIdentity
import com.galdavik.manager.core.network.error.AuthenticationFailure
import com.galdavik.manager.core.network.error.AuthenticationFailureReason
import com.galdavik.manager.feature.auth.login.data.repository.AuthRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the login form state, validates input and runs authentication, mapping a typed
 * authentication failure into a failure reason shown by the UI.
 */
class LoginViewModel(
    private val authenticate: suspend (
        email: String,
        password: String,
        clearPasswordDraft: () -> Unit,
    ) -> AuthenticatedIdentity,
) : ViewModel() {
    /**
     * Only this model writes the flow; the UI reads it through the read-only uiState view.
     */
    private val state = MutableStateFlow(LoginUiState())
    internal val uiState = state.asStateFlow()

    /**
     * Clearing authenticatedIdentity also lets submit run again, because submit refuses while an
     * identity is held.
     */
    fun onEmailChanged(value: String) = state.update {
        it.copy(email = value, emailError = null, failureReason = null, authenticatedIdentity = null)
    }

    fun onPasswordChanged(value: String) = state.update {
        it.copy(password = value, passwordError = null, failureReason = null, authenticatedIdentity = null)
    }

    /**
     * Leaves errors and the failure reason as they are.
     */
    fun togglePasswordVisibility() = state.update { it.copy(passwordVisible = !it.passwordVisible) }

    fun resetSession() {
        // Session loss discards all prior input, field-validation results, submit state and
        // authenticated result, keeping only the session-lost reason.
        state.value = LoginUiState(
            failureReason = AuthenticationFailureReason.SessionLost,
        )
    }

    fun resetAfterLogout() {
        // A completed sign-out discards all credentials, controls and feedback.
        state.value = LoginUiState()
    }

    /**
     * Returns true only when authentication was launched. It returns false while a call is
     * running, once an identity is held, or when a field fails validation.
     */
    fun submit(): Boolean {
        val current = state.value
        if (current.isSubmitting || current.authenticatedIdentity != null) return false
        val email = current.email.trim()
        val emailError = when {
            email.isEmpty() -> LoginFieldError.Required
            !EMAIL_PATTERN.matches(email) -> LoginFieldError.Invalid
            else -> null
        }
        val passwordError = if (current.password.isBlank()) LoginFieldError.Required else null
        if (emailError != null || passwordError != null) {
            // Sets both errors together so the UI can show every failing field at once.
            state.update { it.copy(emailError = emailError, passwordError = passwordError) }
            return false
        }

        state.update {
            it.copy(emailError = null, passwordError = null, isSubmitting = true, failureReason = null)
        }
        viewModelScope.launch {
            try {
                // The password comes from the snapshot taken before launch. If the callback blanks
                // the draft, the value being sent does not change.
                val identity = authenticate(email, current.password) {
                    state.update { draft -> draft.copy(password = "") }
                }
                state.update { it.copy(isSubmitting = false, authenticatedIdentity = identity, password = "") }
            } catch (cause: CancellationException) {
                throw cause
            } catch (failure: AuthenticationFailure) {
                state.update { it.copy(isSubmitting = false, failureReason = failure.reason) }
            } catch (_: Exception) {
                state.update {
                    it.copy(
                        isSubmitting = false,
                        failureReason = AuthenticationFailureReason.InvalidResponse,
                    )
                }
            }
        }
        return true
    }

    internal class Factory(
        private val repository: AuthRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other class makes require throw IllegalArgumentException.
            require(modelClass.isAssignableFrom(LoginViewModel::class.java))
            return LoginViewModel(repository::login) as T
        }
    }

    private companion object {
        val EMAIL_PATTERN = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    }
}
