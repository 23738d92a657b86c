/*
 * Carries a company and the agencies offered under it, either possibly null.
 */
package com.galdavik.manager.feature.context.data.remote

data class CompanyContextOptionsResponse(
    val company: WorkspaceCompanyResponse?,
    val agencies: List<WorkspaceAgencyResponse>?,
)
