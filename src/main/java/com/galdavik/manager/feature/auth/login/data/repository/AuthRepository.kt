/*
 * Performs session login and logout against the authentication API and turns HTTP outcomes into
 * AuthenticationFailure reasons. Login empties the cookie jar, fetches a fresh CSRF token, posts
 * the credentials and requires a JSESSIONID cookie for baseUrl. It then discards the CSRF token
 * and loads the current user to build an AuthenticatedIdentity. Logout sends a CSRF token, retries
 * once with a new token if the backend rejects it, and clears the cookies on success. On
 * cancellation, connection errors and authentication failures, login clears the jar so that no
 * half-built session remains.
 */
package com.galdavik.manager.feature.auth.login.data.repository

import com.google.gson.Gson
import com.galdavik.manager.core.auth.model.AuthenticatedIdentity
import com.galdavik.manager.core.network.cookie.MemoryCookieJar
import com.galdavik.manager.core.network.csrf.CsrfManager
import com.galdavik.manager.core.network.error.AuthenticationFailure
import com.galdavik.manager.core.network.error.AuthenticationFailureReason
import com.galdavik.manager.feature.auth.login.data.remote.AuthenticationApi
import com.galdavik.manager.feature.auth.login.data.remote.CurrentUserResponse
import com.galdavik.manager.feature.auth.login.data.remote.LoginRequest
import okhttp3.HttpUrl
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.CancellationException

internal class AuthRepository(
    private val api: AuthenticationApi,
    private val cookies: MemoryCookieJar,
    private val csrf: CsrfManager,
    private val baseUrl: HttpUrl,
    private val gson: Gson,
    private val onDebugEvent: (String) -> Unit = {}
) {
    suspend fun login(
        email: String,
        password: String,
        onSessionEstablished: () -> Unit = {}
    ): AuthenticatedIdentity {
        // Starting from an empty jar means a cookie left from an earlier session cannot pass the
        // JSESSIONID check below.
        cookies.clear()
        return try {
            val token = csrf.refresh()
            onDebugEvent("csrf=204")
            val login = api.login(token, LoginRequest(email, password))
            onDebugEvent("login=${login.code()}")
            if (!login.isSuccessful) throw AuthenticationFailure(login.failureReason())
            // A 2xx status is not enough: the body must be present and the server must have set
            // JSESSIONID for baseUrl.
            if (login.body() == null || cookies.find(baseUrl, "JSESSIONID") == null) {
                throw AuthenticationFailure(AuthenticationFailureReason.InvalidResponse)
            }
            onDebugEvent("session=present")
            onSessionEstablished()

            // The CSRF token fetched before login is discarded once the new session exists.
            csrf.invalidate()
            val me = api.me()
            onDebugEvent("me=${me.code()}")
            // A 401 from /me means the new session was not honoured (SessionLost), a 5xx maps to
            // Server, and any other non-2xx status maps to InvalidResponse.
            when {
                me.isSuccessful -> Unit
                me.code() == 401 -> throw AuthenticationFailure(AuthenticationFailureReason.SessionLost)
                me.code() >= 500 -> throw AuthenticationFailure(AuthenticationFailureReason.Server)
                else -> throw AuthenticationFailure(AuthenticationFailureReason.InvalidResponse)
            }
            me.body()?.toIdentity()?.also { onDebugEvent("roles=${it.platformRoles.joinToString(",")}") }
                ?: throw AuthenticationFailure(AuthenticationFailureReason.InvalidResponse)
        } catch (failure: CancellationException) {
            cookies.clear(); throw failure
        } catch (_: IOException) {
            cookies.clear(); throw AuthenticationFailure(AuthenticationFailureReason.Connection)
        } catch (failure: AuthenticationFailure) {
            cookies.clear(); throw failure
        }
    }

    suspend fun logout() {
        try {
            var response = api.logout(csrf.ensureCsrf())
            onDebugEvent("logout=${response.code()}")
            // A rejected CSRF token is retried once with a freshly fetched one.
            if (response.code() == 403 && response.failureReason() == AuthenticationFailureReason.CsrfInvalid) {
                csrf.invalidate()
                response = api.logout(csrf.refresh())
                onDebugEvent("logout-retry=${response.code()}")
            }
            // A 401 counts as already logged out, so the cookies are still cleared. Any other
            // non-2xx status throws and leaves the cookies in place.
            if (!response.isSuccessful && response.code() != 401) {
                throw AuthenticationFailure(response.failureReason())
            }
            cookies.clear()
        } catch (_: IOException) {
            throw AuthenticationFailure(AuthenticationFailureReason.Connection)
        }
    }

    private fun Response<*>.failureReason(): AuthenticationFailureReason {
        // Unreadable or non-JSON error bodies give a null code, so the status alone picks the
        // reason. For example, a 401 with no code gives SessionLost.
        val backendCode = errorBody()?.use { body ->
            runCatching { gson.fromJson(body.charStream(), ErrorBody::class.java)?.code }.getOrNull()
        }
        return mapLoginFailure(code(), backendCode)
    }

    private fun CurrentUserResponse.toIdentity(): AuthenticatedIdentity {
        // A blank publicId, a blank email or any blank role counts as missing. The names only need
        // to be non-null, and an empty role list passes.
        val identity = publicId?.takeIf(String::isNotBlank)
        val mail = email?.takeIf(String::isNotBlank)
        val roles = platformRoles?.takeIf { values -> values.none { it.isBlank() } }
        if (identity == null || mail == null || firstName == null || lastName == null || roles == null) {
            throw AuthenticationFailure(AuthenticationFailureReason.InvalidResponse)
        }
        return AuthenticatedIdentity(
            publicId = identity,
            firstName = firstName,
            lastName = lastName,
            email = mail,
            platformRoles = roles
        )
    }

    private data class ErrorBody(val code: String?)

    companion object {
        /**
         * Order matters because code-specific branches come before the status-only fallbacks. For
         * example, (401, "AUTH_INVALID_CREDENTIALS") gives InvalidCredentials, (401, null) gives
         * SessionLost, and (404, anything) gives InvalidResponse.
         */
        fun mapLoginFailure(status: Int, code: String?): AuthenticationFailureReason = when {
            status == 400 && code == "AUTH_INVALID_REQUEST" -> AuthenticationFailureReason.InvalidRequest
            status == 401 && code == "AUTH_INVALID_CREDENTIALS" -> AuthenticationFailureReason.InvalidCredentials
            status == 401 -> AuthenticationFailureReason.SessionLost
            status == 403 && code == "AUTH_CSRF_INVALID" -> AuthenticationFailureReason.CsrfInvalid
            status == 403 -> AuthenticationFailureReason.Forbidden
            status >= 500 -> AuthenticationFailureReason.Server
            else -> AuthenticationFailureReason.InvalidResponse
        }
    }
}
