/*
 * Bootstrap result: a status string plus the workspace it may have resolved.
 */
package com.galdavik.manager.feature.context.data.remote

data class WorkspaceBootstrapResponse(
    val status: String?,
    val workspace: ResolvedWorkspaceResponse?,
)
