/*
 * Retrofit suspend endpoints for session authentication: csrf() returns no body, login and logout
 * send a token in the X-XSRF-TOKEN header, and login and me return the current user.
 */
package com.galdavik.manager.feature.auth.login.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthenticationApi {
    @GET("api/v1/auth/csrf")
    suspend fun csrf(): Response<Unit>

    @POST("api/v1/auth/login")
    suspend fun login(
        @Header("X-XSRF-TOKEN") csrfToken: String,
        @Body request: LoginRequest,
    ): Response<CurrentUserResponse>

    @GET("api/v1/auth/me")
    suspend fun me(): Response<CurrentUserResponse>

    @POST("api/v1/auth/logout")
    suspend fun logout(
        @Header("X-XSRF-TOKEN") csrfToken: String,
    ): Response<Unit>
}
