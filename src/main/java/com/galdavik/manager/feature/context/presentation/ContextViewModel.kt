/*
 * Drives the screen that establishes a user's working context and exposes a single ContextUiState
 * through uiState. start sends SUPER_ADMIN identities straight to Ready without a context, and
 * other identities to one bootstrap lookup whose result becomes Ready. changeContext lets
 * SUPER_ADMIN browse companies, then agencies, then roles, and confirm before resolve asks the
 * repository. Every repository call goes through perform, which shows Loading, runs the call in
 * viewModelScope and applies its outcome only if the revision counter has not moved since. The
 * chosen company, agency and role are kept apart from the state so retry can rerun the step that
 * failed.
 */
package com.galdavik.manager.feature.context.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galdavik.manager.core.auth.model.AuthenticatedIdentity
import com.galdavik.manager.core.context.model.WorkspaceAgency
import com.galdavik.manager.core.context.model.WorkspaceCompany
import com.galdavik.manager.feature.context.data.repository.ContextFailure
import com.galdavik.manager.feature.context.data.repository.ContextFailureReason
import com.galdavik.manager.feature.context.data.repository.WorkspaceBootstrapResult
import com.galdavik.manager.feature.context.data.repository.WorkspaceContextRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class ContextViewModel(
    private val repository: WorkspaceContextRepository,
) : ViewModel() {

    /**
     * Starts as Idle and returns to Idle on every clear.
     */
    private val state = MutableStateFlow<ContextUiState>(ContextUiState.Idle)
    internal val uiState: StateFlow<ContextUiState> = state.asStateFlow()

    /**
     * Null means not started or cleared, and most public methods then do nothing.
     */
    private var identity: AuthenticatedIdentity? = null
    private var operation: Job? = null
    /**
     * perform, clear and continueToAttendance each increment this, and a launched request compares
     * its captured value to decide whether its outcome is still wanted.
     */
    private var revision = 0
    /**
     * Kept outside the state because an Error state no longer carries the selection that retry
     * needs.
     */
    private var selectedCompany: WorkspaceCompany? = null
    private var selectedAgency: WorkspaceAgency? = null
    private var selectedRole: String? = null

    /**
     * False when no identity is set, since the empty role set has no SUPER_ADMIN.
     */
    internal val canSelectContext
        get() = identity?.platformRoles.orEmpty().contains("SUPER_ADMIN")

    fun start(authenticatedIdentity: AuthenticatedIdentity) {
        // An equal identity keeps the current state and any running request.
        if (identity == authenticatedIdentity) return
        // clear drops the previous identity's selections and pending job, and it nulls identity,
        // so the new one is assigned afterwards.
        clear()
        identity = authenticatedIdentity
        if (authenticatedIdentity.platformRoles.contains("SUPER_ADMIN")) {
            state.value = ContextUiState.Ready(authenticatedIdentity, null)
        } else {
            loadBootstrap()
        }
    }

    fun changeContext() {
        val current = identity ?: return
        clear()
        // clear wiped identity, so it is restored before loading, because the loaders return early
        // without it.
        identity = current
        if (current.platformRoles.contains("SUPER_ADMIN")) loadCompanies() else loadBootstrap()
    }

    fun continueToAttendance() {
        val current = identity ?: return
        // Refused for non-SUPER_ADMIN identities, while a request runs and after SessionLost.
        if (!canSelectContext || state.value is ContextUiState.Loading || state.value == ContextUiState.SessionLost) return
        operation?.cancel()
        // Bumping revision makes any in-flight result be ignored even if the cancel does not stop
        // it in time.
        revision += 1
        selectedCompany = null
        selectedAgency = null
        selectedRole = null
        state.value = ContextUiState.Ready(
            current,
            null,
            "Sin sede o jornada asignada. No hay un contexto laboral validado.",
        )
    }

    fun selectCompany(company: WorkspaceCompany) {
        // Accepted only from the company list and only for a company in it; otherwise nothing
        // changes.
        val current = state.value as? ContextUiState.SelectCompany ?: return
        if (company !in current.companies) return
        selectedCompany = company
        selectedAgency = null
        selectedRole = null
        loadAgencies(company)
    }

    fun selectAgency(agency: WorkspaceAgency) {
        val current = state.value as? ContextUiState.SelectAgency ?: return
        if (agency !in current.agencies) return
        selectedAgency = agency
        selectedRole = null
        // The company is taken from the current state, which matches selectedCompany set earlier.
        loadRoles(current.company, agency)
    }

    fun selectRole(role: String) {
        val current = state.value as? ContextUiState.SelectRole ?: return
        if (role !in current.roles) return
        selectedRole = role
        // No repository call here; Confirm is built from the state and the chosen role.
        state.value = ContextUiState.Confirm(current.company, current.agency, role)
    }

    fun resolve() {
        val current = state.value as? ContextUiState.Confirm ?: return
        val currentIdentity = identity ?: return
        perform(ContextStep.Resolve) {
            ContextUiState.Ready(currentIdentity, repository.resolve(current.company, current.agency, current.role))
        }
    }

    fun retry() {
        val current = state.value as? ContextUiState.Error ?: return
        when (current.step) {
            ContextStep.Bootstrap -> loadBootstrap()
            ContextStep.Companies -> loadCompanies()
            // If no company was remembered, nothing happens and the Error state stays.
            ContextStep.Agencies -> selectedCompany?.let(::loadAgencies)
            ContextStep.Roles -> selectedCompany?.let { company ->
                selectedAgency?.let { agency -> loadRoles(company, agency) }
            }
            ContextStep.Resolve -> {
                val company = selectedCompany ?: return
                val agency = selectedAgency ?: return
                val role = selectedRole ?: return
                // resolve only acts from a Confirm state, so that state is rebuilt before calling
                // it.
                state.value = ContextUiState.Confirm(company, agency, role)
                resolve()
            }
        }
    }

    fun clear() {
        operation?.cancel()
        operation = null
        revision += 1
        identity = null
        selectedCompany = null
        selectedAgency = null
        selectedRole = null
        state.value = ContextUiState.Idle
    }

    private fun loadBootstrap() {
        val currentIdentity = identity ?: return
        perform(ContextStep.Bootstrap) {
            when (val result = repository.bootstrap()) {
                is WorkspaceBootstrapResult.Location -> ContextUiState.Ready(currentIdentity, result.context)
                is WorkspaceBootstrapResult.CompanyScope -> ContextUiState.Ready(
                    currentIdentity,
                    null,
                    "Tu espacio de empresa no incluye una asignación personal de asistencia en una sede.",
                    result.company,
                    result.role,
                )
                WorkspaceBootstrapResult.NoWorkspace -> ContextUiState.Ready(
                    currentIdentity,
                    null,
                    "No tienes un espacio de trabajo activo asignado. Solicita a tu administrador que revise tu asignación.",
                )
                WorkspaceBootstrapResult.Ambiguous -> ContextUiState.Ready(
                    currentIdentity,
                    null,
                    "Hay más de un espacio de trabajo asignado. Solicita a tu administrador que revise tu acceso.",
                )
            }
        }
    }

    private fun loadCompanies() = perform(ContextStep.Companies) {
        ContextUiState.SelectCompany(repository.companies())
    }

    private fun loadAgencies(company: WorkspaceCompany) = perform(ContextStep.Agencies) {
        ContextUiState.SelectAgency(company, repository.agencies(company))
    }

    private fun loadRoles(company: WorkspaceCompany, agency: WorkspaceAgency) = perform(ContextStep.Roles) {
        ContextUiState.SelectRole(company, agency, repository.roles(company, agency))
    }

    private fun perform(step: ContextStep, action: suspend () -> ContextUiState) {
        // A call made while Loading is dropped, not queued, so a second request never replaces one
        // in flight.
        if (state.value is ContextUiState.Loading) return
        operation?.cancel()
        // Results are only applied while no newer request or clear has bumped the revision.
        val request = ++revision
        // Loading records the step so a later Error can say which step to retry.
        state.value = ContextUiState.Loading(step)
        operation = viewModelScope.launch {
            try {
                val result = action()
                if (request == revision) state.value = result
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: ContextFailure) {
                // Stale failures are dropped just like stale results.
                if (request != revision) return@launch
                // Session loss gets its own state without a step, so retry does not apply to it
                // and continueToAttendance refuses it.
                state.value = if (error.reason == ContextFailureReason.SessionLost) {
                    ContextUiState.SessionLost
                } else {
                    ContextUiState.Error(step, error.reason)
                }
            } catch (error: Exception) {
                // Any other exception is reported as InvalidResponse for the step that was
                // running.
                if (request == revision) {
                    state.value = ContextUiState.Error(step, ContextFailureReason.InvalidResponse)
                }
            }
        }
    }

    /**
     * Builds the view model with the repository passed in, since its constructor takes an
     * argument.
     */
    internal class Factory(
        private val repository: WorkspaceContextRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException when a class other than ContextViewModel or a
            // supertype of it is requested.
            require(modelClass.isAssignableFrom(ContextViewModel::class.java))
            return ContextViewModel(repository) as T
        }
    }
}
