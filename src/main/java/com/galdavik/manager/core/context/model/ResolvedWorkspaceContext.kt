/*
 * Pairs a scope, company, agency and role with a resolved flag.
 */
package com.galdavik.manager.core.context.model

data class ResolvedWorkspaceContext(
    val scope: String,
    val company: WorkspaceCompany,
    val agency: WorkspaceAgency,
    val role: String,
    val resolved: Boolean,
)
