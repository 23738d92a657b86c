/*
 * Declares Retrofit calls for picking a working context: list companies, then a company's
 * agencies, then an agency's roles, then resolve with the chosen company, agency and role, or
 * bootstrap in one step. Each call returns the raw Response, so callers check the status before
 * using a body that may be null.
 */
package com.galdavik.manager.feature.context.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface WorkspaceContextApi {

    @POST("api/v1/context/bootstrap")
    suspend fun bootstrap(
        @Header("X-XSRF-TOKEN") csrfToken: String,
    ): Response<WorkspaceBootstrapResponse>

    @GET("api/v1/context/companies")
    suspend fun companies(): Response<List<WorkspaceCompanyResponse>>

    @GET("api/v1/context/companies/{companyPublicId}/options")
    suspend fun companyOptions(
        @Path("companyPublicId") companyPublicId: String,
    ): Response<CompanyContextOptionsResponse>

    @GET("api/v1/context/companies/{companyPublicId}/agencies/{agencyPublicId}/roles")
    suspend fun locationRoles(
        @Path("companyPublicId") companyPublicId: String,
        @Path("agencyPublicId") agencyPublicId: String,
    ): Response<LocationRoleOptionsResponse>

    /**
     * Like bootstrap, this POST sends the CSRF token in the X-XSRF-TOKEN header; the GET calls
     * send no token.
     */
    @POST("api/v1/context/resolve")
    suspend fun resolve(
        @Header("X-XSRF-TOKEN") csrfToken: String,
        @Body request: ResolveWorkspaceRequest,
    ): Response<ResolvedWorkspaceResponse>
}
