/*
 * Models each screen of a workspace context flow as one sealed state, where each selection state
 * carries the choices made before it (company, then agency, then role, then Confirm with all
 * three), alongside loading, error, session-lost and ready outcomes.
 */
package com.galdavik.manager.feature.context.presentation

import com.galdavik.manager.core.auth.model.AuthenticatedIdentity
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.core.context.model.WorkspaceAgency
import com.galdavik.manager.core.context.model.WorkspaceCompany
import com.galdavik.manager.feature.context.data.repository.ContextFailureReason

internal sealed interface ContextUiState {
    data object Idle : ContextUiState
    data class Loading(val step: ContextStep) : ContextUiState
    data class SelectCompany(val companies: List<WorkspaceCompany>) : ContextUiState
    data class SelectAgency(
        val company: WorkspaceCompany,
        val agencies: List<WorkspaceAgency>,
    ) : ContextUiState
    data class SelectRole(
        val company: WorkspaceCompany,
        val agency: WorkspaceAgency,
        val roles: List<String>,
    ) : ContextUiState
    data class Confirm(
        val company: WorkspaceCompany,
        val agency: WorkspaceAgency,
        val role: String,
    ) : ContextUiState
    data class Error(val step: ContextStep, val reason: ContextFailureReason) : ContextUiState
    data object SessionLost : ContextUiState

    /**
     * company and workspaceRole default to the resolved context's values, so both are null when
     * context is null unless passed in; copy(context = x) keeps the old company and role, because
     * copy defaults to current property values.
     */
    data class Ready(
        val identity: AuthenticatedIdentity,
        val context: ResolvedWorkspaceContext?,
        val attendanceNotice: String? = null,
        val company: WorkspaceCompany? = context?.company,
        val workspaceRole: String? = context?.role,
    ) : ContextUiState
}
