/*
 * Carries a company, an agency and the roles offered there, each nullable.
 */
package com.galdavik.manager.feature.context.data.remote

data class LocationRoleOptionsResponse(
    val company: WorkspaceCompanyResponse?,
    val agency: WorkspaceAgencyResponse?,
    val availableRoles: List<String>?,
)
