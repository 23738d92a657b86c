/*
 * Models the possible outcomes of a workspace bootstrap as a sealed set, so a `when` over it must
 * handle all four cases.
 */
package com.galdavik.manager.feature.context.data.repository

import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.core.context.model.WorkspaceCompany

internal sealed interface WorkspaceBootstrapResult {
    data object NoWorkspace : WorkspaceBootstrapResult

    data class Location(val context: ResolvedWorkspaceContext) : WorkspaceBootstrapResult

    /**
     * Holds a company and a plain role string rather than a full ResolvedWorkspaceContext like
     * Location does.
     */
    data class CompanyScope(
        val company: WorkspaceCompany,
        val role: String,
    ) : WorkspaceBootstrapResult

    data object Ambiguous : WorkspaceBootstrapResult
}
