/*
 * Fetches and validates workspace choices (companies, agencies, roles) from the workspace context
 * API and holds at most one resolved location context, tied to the session that was current when
 * it was requested. `bootstrap` and `resolve` first open a new selection by bumping a revision
 * counter, send a CSRF-protected request, check every field of the reply, and then publish the
 * context only if neither the revision nor the session changed in the meantime. The listing calls
 * clear any held context, so a request still in flight cannot publish. Failures surface as
 * `ContextFailure`: HTTP statuses and server error codes map to reasons, and I/O errors map to
 * `Connection`.
 */
package com.galdavik.manager.feature.context.data.repository

import com.google.gson.Gson
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.core.context.model.WorkspaceAgency
import com.galdavik.manager.core.context.model.WorkspaceCompany
import com.galdavik.manager.core.network.cookie.MemoryCookieJar
import com.galdavik.manager.core.network.csrf.CsrfManager
import com.galdavik.manager.core.network.error.AuthenticationFailure
import com.galdavik.manager.core.network.error.AuthenticationFailureReason
import com.galdavik.manager.feature.context.data.remote.ResolveWorkspaceRequest
import com.galdavik.manager.feature.context.data.remote.ResolvedWorkspaceResponse
import com.galdavik.manager.feature.context.data.remote.WorkspaceAgencyResponse
import com.galdavik.manager.feature.context.data.remote.WorkspaceCompanyResponse
import com.galdavik.manager.feature.context.data.remote.WorkspaceContextApi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.ensureActive
import retrofit2.Response

/**
 * `currentSession` supplies the session identifier used to tag and check the held context; with
 * the default, which returns null, a resolved context is returned to the caller but never stored.
 */
internal class WorkspaceContextRepository(
    private val api: WorkspaceContextApi,
    private val csrf: CsrfManager,
    private val cookies: MemoryCookieJar,
    private val gson: Gson,
    private val currentSession: () -> String? = { null },
    private val onDebugEvent: (String) -> Unit = {}
) {
    // Read without the lock by `currentContext`; every write happens while holding this instance's
    // monitor.
    @Volatile private var selection: Selection? = null
    // Read and written only under the monitor; each invalidation increments it, so a revision
    // captured earlier stops matching once any other selection or listing call runs.
    private var selectionRevision = 0L

    // A context stored under a different session yields null here but is not cleared.
    fun currentContext(): ResolvedWorkspaceContext? =
        selection?.takeIf { it.session == currentSession() }?.context

    @Synchronized
    fun invalidateResolvedContext() {
        selection = null
        selectionRevision++
    }

    @Synchronized
    private fun beginSelection(): Long {
        // Reentrant on the same monitor; for example, if the revision is 3, it becomes 4 and 4 is
        // returned, and a later invalidation makes it 5, so a publish carrying 4 is rejected.
        invalidateResolvedContext()
        return selectionRevision
    }

    // Rejects the result if another selection started or the session changed meanwhile.
    private suspend fun publishSelection(
        revision: Long,
        session: String?,
        context: ResolvedWorkspaceContext
    ): ResolvedWorkspaceContext {
        // A cancelled caller stops here, before it can store a context.
        coroutineContext.ensureActive()
        synchronized(this) {
            if (revision != selectionRevision || session != currentSession()) {
                throw ContextFailure(ContextFailureReason.InvalidSelection)
            }
            // With no session, the selection stays null, yet the context is still returned below.
            selection = session?.let {
                Selection(
                    context = context,
                    session = it
                )
            }
        }
        return context
    }

    suspend fun bootstrap(): WorkspaceBootstrapResult = network {
        // Captured before the request, so a session change during the call makes publishing fail.
        val session = currentSession()
        val revision = beginSelection()
        val response = csrfRequest { token -> api.bootstrap(token) }
        onDebugEvent("context-bootstrap=${response.status}")
        when (response.status) {
            "RESOLVED" -> {
                val workspace = response.workspace ?: invalidResponse()
                if (workspace.resolved != true) invalidResponse()
                val role = workspace.role?.takeIf(String::isNotBlank) ?: invalidResponse()
                val company = workspace.company?.toCompany() ?: invalidResponse()
                // Only `LOCATION` scope is published; for `COMPANY` scope the selection stays
                // cleared by `beginSelection`, and only the company and role are returned.
                when (workspace.scope) {
                    "LOCATION" -> workspace.toLocationContext().let { resolved ->
                        publishSelection(revision, session, resolved)
                        WorkspaceBootstrapResult.Location(resolved)
                    }
                    "COMPANY" -> {
                        // A company-scope reply carrying an agency is treated as malformed.
                        if (workspace.agency != null) invalidResponse()
                        WorkspaceBootstrapResult.CompanyScope(company, role)
                    }
                    else -> invalidResponse()
                }
            }
            "AMBIGUOUS" -> {
                // These statuses must come without a workspace payload.
                if (response.workspace != null) invalidResponse()
                WorkspaceBootstrapResult.Ambiguous
            }
            "NO_WORKSPACE" -> {
                if (response.workspace != null) invalidResponse()
                WorkspaceBootstrapResult.NoWorkspace
            }
            else -> invalidResponse()
        }
    }

    suspend fun companies(): List<WorkspaceCompany> = network {
        // Browsing options discards the held context and makes any pending bootstrap or resolve
        // fail at publish.
        invalidateResolvedContext()
        val response = api.companies()
        onDebugEvent("context-companies=${response.code()}")
        body(response).map { it.toCompany() }
    }

    suspend fun agencies(company: WorkspaceCompany): List<WorkspaceAgency> = network {
        invalidateResolvedContext()
        val response = api.companyOptions(company.publicId)
        onDebugEvent("context-options=${response.code()}")
        val body = body(response)
        // The reply must echo the requested company exactly, compared with `equals` on the mapped
        // values.
        if (body.company?.toCompany() != company) invalidResponse()
        (body.agencies ?: invalidResponse()).map { it.toAgency() }
    }

    suspend fun roles(company: WorkspaceCompany, agency: WorkspaceAgency): List<String> =
        network {
            invalidateResolvedContext()
            val response = api.locationRoles(company.publicId, agency.publicId)
            onDebugEvent("context-roles=${response.code()}")
            val body = body(response)
            // Both the company and the agency echoed in the reply must match the request.
            if (body.company?.toCompany() != company ||
                body.agency?.toAgency() != agency
            ) {
                invalidResponse()
            }
            val availableRoles = body.availableRoles ?: invalidResponse()
            // An empty list, or any blank entry, rejects the whole reply.
            if (availableRoles.isEmpty() || availableRoles.any(String::isBlank)) {
                invalidResponse()
            }
            // Duplicates are dropped and first-seen order is kept; for example, ["A","B","A"]
            // becomes ["A","B"].
            availableRoles.distinct()
        }

    suspend fun resolve(
        company: WorkspaceCompany,
        agency: WorkspaceAgency,
        role: String
    ): ResolvedWorkspaceContext = network {
        val session = currentSession()
        val revision = beginSelection()
        val request = ResolveWorkspaceRequest(
            companyPublicId = company.publicId,
            agencyPublicId = agency.publicId,
            role = role
        )
        val resolved = csrfRequest {
            api.resolve(it, request)
        }.toLocationContext()
        // The server must confirm exactly the role, company and agency that were requested.
        if (resolved.role != role ||
            resolved.company != company ||
            resolved.agency != agency
        ) {
            invalidResponse()
        }
        publishSelection(revision, session, resolved)
    }

    private fun ResolvedWorkspaceResponse.toLocationContext(): ResolvedWorkspaceContext {
        val selectedRole = role?.takeIf(String::isNotBlank)
            ?: invalidResponse()
        // Validated before building, which is why the scope and the resolved flag can be written
        // as constants.
        if (resolved != true || scope != "LOCATION") invalidResponse()
        return ResolvedWorkspaceContext(
            scope = "LOCATION",
            company = company?.toCompany() ?: invalidResponse(),
            agency = agency?.toAgency() ?: invalidResponse(),
            role = selectedRole,
            resolved = true
        )
    }

    // A rejected CSRF token is refreshed and the call retried once.
    private suspend fun <T> csrfRequest(call: suspend (String) -> Response<T>): T {
        val response = call(csrfToken())
        // Any status other than 403, whether success or error, is handled by `body`.
        if (response.code() != 403) return body(response)
        val code = errorCode(response)
        // A 403 for another reason is mapped from the code already read, because the error body
        // can only be consumed once.
        if (code != "AUTH_CSRF_INVALID") {
            throw ContextFailure(failureReason(response, code))
        }
        csrf.invalidate()
        // Only one retry is made; a second 403 goes through `body` and maps to `CsrfInvalid` or
        // `Forbidden`.
        return body(call(csrfToken()))
    }

    private suspend fun csrfToken(): String =
        try {
            csrf.ensureCsrf()
        } catch (failure: AuthenticationFailure) {
            // Connection and server problems keep their meaning; every other authentication
            // failure counts as a CSRF failure.
            val reason = when (failure.reason) {
                AuthenticationFailureReason.Connection -> ContextFailureReason.Connection
                AuthenticationFailureReason.Server -> ContextFailureReason.Server
                else -> ContextFailureReason.CsrfInvalid
            }
            throw ContextFailure(reason)
        }

    private fun WorkspaceCompanyResponse.toCompany(): WorkspaceCompany =
        WorkspaceCompany(
            publicId = publicId?.takeIf(String::isNotBlank) ?: invalidResponse(),
            name = name?.takeIf(String::isNotBlank) ?: invalidResponse()
        )

    private fun WorkspaceAgencyResponse.toAgency(): WorkspaceAgency =
        WorkspaceAgency(
            publicId = publicId?.takeIf(String::isNotBlank) ?: invalidResponse(),
            name = name?.takeIf(String::isNotBlank) ?: invalidResponse()
        )

    // A successful response with an empty body counts as invalid.
    private fun <T> body(response: Response<T>): T =
        if (response.isSuccessful) response.body() ?: invalidResponse()
        else throw ContextFailure(failureReason(response, errorCode(response)))

    private fun failureReason(
        response: Response<*>,
        code: String?
    ): ContextFailureReason =
        when {
            // Order matters: a 401 also clears stored cookies, and 5xx wins over any error code;
            // the bare 403 case comes after the code checks, so a 403 with
            // `CONTEXT_ROLE_NOT_ALLOWED` still gives `Forbidden`, and a 404 with an unknown code
            // gives `InvalidResponse`.
            response.code() == 401 -> {
                cookies.clear()
                ContextFailureReason.SessionLost
            }
            response.code() >= 500 -> ContextFailureReason.Server
            code == "AUTH_CSRF_INVALID" ->
                ContextFailureReason.CsrfInvalid
            code == "AUTH_FORBIDDEN" ||
                code == "CONTEXT_ACCESS_DENIED" ||
                code == "CONTEXT_ROLE_NOT_ALLOWED" ->
                ContextFailureReason.Forbidden
            code == "CONTEXT_COMPANY_NOT_FOUND" ||
                code == "CONTEXT_LOCATION_NOT_FOUND" ||
                code == "CONTEXT_COMPANY_INACTIVE" ||
                code == "CONTEXT_LOCATION_INACTIVE" -> {
                ContextFailureReason.Unavailable
            }
            code == "CONTEXT_INVALID_REQUEST" ||
                code == "CONTEXT_LOCATION_COMPANY_MISMATCH" -> {
                ContextFailureReason.InvalidSelection
            }
            response.code() == 403 -> ContextFailureReason.Forbidden
            else -> ContextFailureReason.InvalidResponse
        }

    // `use` closes the error body; a missing body, unparsable JSON or an absent field yields null.
    private fun errorCode(response: Response<*>): String? =
        response.errorBody()?.use { body ->
            runCatching {
                gson.fromJson(body.charStream(), ErrorBody::class.java)?.code
            }.getOrNull()
        }

    // Cancellation passes through unchanged; I/O errors become `Connection`, and other exceptions
    // such as `ContextFailure` propagate as they are.
    private suspend fun <T> network(block: suspend () -> T): T =
        try {
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IOException) {
            throw ContextFailure(ContextFailureReason.Connection)
        }

    private fun invalidResponse(): Nothing =
        throw ContextFailure(ContextFailureReason.InvalidResponse)

    // Gson fills in only the `code` field of an error reply.
    private data class ErrorBody(val code: String?)

    // Pairs a published context with the non-null session it was resolved under.
    private class Selection(
        val context: ResolvedWorkspaceContext,
        val session: String
    )
}
