/*
 * Result of resolving a workspace; every field is nullable, even whether it resolved.
 */
package com.galdavik.manager.feature.context.data.remote

data class ResolvedWorkspaceResponse(
    val scope: String?,
    val company: WorkspaceCompanyResponse?,
    val agency: WorkspaceAgencyResponse?,
    val role: String?,
    val resolved: Boolean?,
)
