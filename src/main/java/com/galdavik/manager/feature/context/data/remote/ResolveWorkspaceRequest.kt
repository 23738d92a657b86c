/*
 * Request body naming the company, agency and role to resolve, all required.
 */
package com.galdavik.manager.feature.context.data.remote

data class ResolveWorkspaceRequest(
    val companyPublicId: String,
    val agencyPublicId: String,
    val role: String,
)
