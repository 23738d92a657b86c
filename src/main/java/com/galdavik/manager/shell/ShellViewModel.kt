/*
 * Runs logout through the repository as a one-shot operation and exposes its progress as a
 * StateFlow of LogoutState; the nested factory builds the view model for the ViewModel provider.
 */
package com.galdavik.manager.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.galdavik.manager.feature.auth.login.data.repository.AuthRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ShellViewModel(
    private val repository: AuthRepository
) : ViewModel() {
    private val logoutState =
        MutableStateFlow<LogoutState>(LogoutState.Idle)

    val state: StateFlow<LogoutState> = logoutState.asStateFlow()

    fun logout() {
        // Repeat calls are ignored while a logout is in flight or already done; from Idle or
        // Failed a new attempt starts.
        if (
            logoutState.value == LogoutState.Submitting ||
            logoutState.value == LogoutState.Complete
        ) {
            return
        }

        logoutState.value = LogoutState.Submitting

        viewModelScope.launch {
            try {
                repository.logout()
                logoutState.value = LogoutState.Complete
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                logoutState.value = LogoutState.Failed
            }
        }
    }

    /**
     * This moves to Idle from any state, including Complete, which permits another logout.
     */
    fun reset() {
        logoutState.value = LogoutState.Idle
    }

    class Factory(
        private val repository: AuthRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException for any class this factory cannot produce.
            require(modelClass.isAssignableFrom(ShellViewModel::class.java))
            return ShellViewModel(repository) as T
        }
    }
}
