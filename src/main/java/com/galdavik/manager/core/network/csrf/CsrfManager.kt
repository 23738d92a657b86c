/*
 * Supplies the XSRF-TOKEN cookie value for the base URL from the shared cookie jar, and runs the
 * bootstrap request only when that cookie is missing. refresh expects a 204 reply that sets the
 * cookie. Any other code raises AuthenticationFailure, with Server for codes of 500 or more, and
 * so does a 204 without the cookie.
 */
package com.galdavik.manager.core.network.csrf

import com.galdavik.manager.core.network.cookie.MemoryCookieJar
import com.galdavik.manager.core.network.error.AuthenticationFailure
import com.galdavik.manager.core.network.error.AuthenticationFailureReason
import okhttp3.HttpUrl
import retrofit2.Response

class CsrfManager(
    private val bootstrap: suspend () -> Response<Unit>,
    private val cookies: MemoryCookieJar,
    private val baseUrl: HttpUrl,
) {
    suspend fun refresh(): String {
        val response = bootstrap()
        if (response.code() != 204) {
            throw AuthenticationFailure(
                when {
                    response.code() >= 500 -> AuthenticationFailureReason.Server
                    else -> AuthenticationFailureReason.InvalidResponse
                },
            )
        }
        return currentToken() ?: throw AuthenticationFailure(AuthenticationFailureReason.InvalidResponse)
    }

    suspend fun ensureCsrf(): String {
        return currentToken() ?: refresh()
    }

    fun currentToken(): String? {
        return cookies.find(baseUrl, "XSRF-TOKEN")?.value
    }

    /**
     * After this, the next ensureCsrf call runs the bootstrap again.
     */
    fun invalidate() {
        cookies.remove(baseUrl, "XSRF-TOKEN")
    }
}
