/*
 * Wraps the attendance HTTP API for the current workspace: reading one's own attendance, photos,
 * requests and incidents; marking attendance, uploading photos, and submitting corrections,
 * absences, incidents and documents; plus read and closure calls that need supervision rights.
 * Each call first builds an AttendanceContext from the JSESSIONID cookie and the resolved
 * workspace, and rejects missing sessions, unresolved or non-location workspaces, and unsupported
 * roles. Writes are split into a prepare step, which validates input locally and captures the
 * context and an idempotency key, and a submit step. Every network call goes through request,
 * which adds CSRF for mutations, retries once on a rejected token, rechecks the context around the
 * call, maps HTTP statuses to AttendanceFailure and flags results whose server outcome is unknown.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.core.network.cookie.MemoryCookieJar
import com.galdavik.manager.core.network.csrf.CsrfManager
import com.galdavik.manager.core.network.error.AuthenticationFailure
import com.galdavik.manager.core.network.error.AuthenticationFailureReason
import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceDocumentResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceRequest
import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceApi
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCheckResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceConfirmationRequest
import com.galdavik.manager.feature.attendance.data.remote.AttendanceConfirmationResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionRequest
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCurrentResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceDayResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceErrorResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentClosure
import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentPageResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentReport
import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import com.galdavik.manager.feature.attendance.data.remote.AttendancePageResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendancePhotoUploadResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendancePrevalidationRequest
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestPageResponse
import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation

import java.io.IOException
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import okio.BufferedSink

import retrofit2.Response

/**
 * Context comes from the currentContext supplier on every check, so a workspace switch elsewhere
 * is seen at the next check. invalidateContext is called only from failure, on a 401 or a
 * CONTEXT_CHANGED error code.
 */
class AttendanceRepository internal constructor(
    private val api: AttendanceApi,
    private val csrf: CsrfManager,
    private val cookies: MemoryCookieJar,
    private val baseUrl: HttpUrl,
    private val gson: Gson,
    private val currentContext: () -> ResolvedWorkspaceContext?,
    private val invalidateContext: () -> Unit
) {
    suspend fun current(): AttendanceCurrentResponse {
        val scope = context()
        return request(scope, decode = { currentValidation(it) }) { api.current(scope.header) }
    }

    /**
     * Unlike current, this goes through the mutation path, so it needs a CSRF token. The
     * checkNotNull cannot fail here, because request always passes a token when mutation is true.
     */
    suspend fun prepareCurrent(): AttendanceCurrentResponse {
        val scope = context()
        return request(
            scope,
            mutation = true,
            sideEffect = true,
            decode = { prepareCurrentCheck(it) }
        ) { api.prepareCurrent(scope.header, checkNotNull(it)) }
    }

    suspend fun history(query: AttendanceHistoryQuery = AttendanceHistoryQuery()): AttendancePageResponse {
        val scope = context()
        // The false flag selects the validation for the user's own history; supervisedHistory
        // passes true for the same query type.
        query.validate(false)
        return request(scope, decode = { historyValidation(it) }) {
            api.history(
                scope.header,
                query.page,
                query.size,
                query.date?.toString(),
                query.from?.toString(),
                query.to?.toString(),
                query.status
            )
        }
    }

    /**
     * The requested id is passed to the decode step as well as the call, so the validation can
     * check the returned day against it.
     */
    suspend fun detail(workday: UUID): AttendanceDayResponse {
        val scope = context()
        return request(scope, decode = { detailValidation(workday, it) }) { api.detail(scope.header, workday) }
    }

    suspend fun prevalidate(
        workday: UUID,
        location: ReportedAttendanceLocation
    ): AttendanceCheckResponse {
        val scope = context()
        // Non-finite coordinates are rejected before any network work, so a NaN latitude never
        // reaches the server.
        validateNumbers(location)
        // This is a mutation without sideEffect, so sent stays false and the sent-based
        // outcome-unknown flag is never raised for it.
        return request(scope, mutation = true, decode = { prevalidateCheck(it) }) {
            api.prevalidate(scope.header, checkNotNull(it), workday, AttendancePrevalidationRequest(location))
        }
    }

    suspend fun uploadPhoto(
        workday: UUID,
        type: AttendanceMarkType,
        upload: AttendancePhotoUpload,
        key: UUID? = null
    ): AttendancePhotoUploadResponse {
        val scope = context()
        // The body is built before the request starts, so an unsupported type or an out-of-range
        // size fails locally with no CSRF fetch or call.
        val multipart = photoBody(upload)
        return request(
            scope,
            mutation = true,
            sideEffect = true,
            decode = { it.checkUploadedPhoto() }
        ) { token ->
            api.uploadPhoto(scope.header, checkNotNull(token), workday, type, multipart, key)
        }
    }

    suspend fun photo(workday: UUID, photo: UUID): ByteArray {
        val scope = context()
        // privatePhoto caps the downloaded bytes, so an oversized image becomes InvalidResponse
        // instead of being held in memory.
        return request(scope, decode = { privatePhoto(it) }) { api.photo(scope.header, workday, photo) }
    }

    /**
     * Does no network work and does not suspend. The key defaults to a fresh random UUID, so a
     * caller that retries with the same operation resends the same idempotency key instead of a
     * new one.
     */
    fun prepareMark(
        workday: UUID,
        request: AttendanceConfirmationRequest,
        key: UUID = UUID.randomUUID()
    ): AttendanceMarkOperation {
        val scope = context()
        // A negative expectedVersion is refused locally, and zero passes.
        if (request.expectedVersion < 0) invalidRequest()
        validateNumbers(request.location)
        return AttendanceMarkOperation(scope, workday, request, key)
    }

    /**
     * Uses the context captured by prepareMark rather than reading a new one. If the session or
     * workspace has changed since then, request fails with SessionLost or ContextChanged before
     * anything is sent.
     */
    suspend fun confirm(operation: AttendanceMarkOperation): AttendanceConfirmationResponse {
        // The JSON body is built once, before request, so the CSRF retry sends the same bytes.
        val body = confirmationBody(operation.request)
        return request(
            operation.context,
            mutation = true,
            sideEffect = true,
            key = operation.idempotencyKey,
            decode = { confirmValidation(operation, it) }
        ) {
            api.confirm(
                operation.context.header,
                checkNotNull(it),
                operation.idempotencyKey,
                operation.workdayPublicId,
                body
            )
        }
    }

    /**
     * The reason must be 1 to 500 characters after trimming. requestedLocalAt must parse as an ISO
     * local date-time without an offset, and the parsed value is thrown away.
     */
    fun prepareCorrection(request: AttendanceCorrectionRequest): AttendanceCorrectionOperation {
        val scope = context()
        validateReason(request.reason)
        try {
            LocalDateTime.parse(request.requestedLocalAt)
        } catch (_: DateTimeException) {
            invalidRequest()
        }
        return AttendanceCorrectionOperation(scope, request)
    }

    suspend fun submitCorrection(
        operation: AttendanceCorrectionOperation
    ): AttendanceCorrectionResponse {
        return request(
            operation.context,
            mutation = true,
            sideEffect = true,
            key = operation.idempotencyKey,
            decode = { submitCorrectionCheck(operation)(it) }
        ) {
            api.submitCorrection(
                operation.context.header,
                checkNotNull(it),
                operation.idempotencyKey,
                operation.request
            )
        }
    }

    /**
     * The end date defaults to the start date. The span may be at most 365 days counted by
     * ChronoUnit.DAYS, so an end 365 days after the start passes, 366 days fails, and an end
     * before the start fails. Reason and explanation are limited to 1 to 80 and 1 to 500 trimmed
     * characters.
     */
    fun prepareAbsence(
        request: AttendanceAbsenceRequest,
        key: UUID? = null
    ): AttendanceAbsenceOperation {
        val scope = context()
        val from = try {
            LocalDate.parse(request.from)
        } catch (_: DateTimeException) {
            invalidRequest()
        }
        val to = request.to?.let {
            try {
                LocalDate.parse(it)
            } catch (_: DateTimeException) {
                invalidRequest()
            }
        } ?: from
        if (to < from || ChronoUnit.DAYS.between(from, to) > 365) invalidRequest()
        if (request.reason.trim().length !in 1..80 ||
            request.explanation.trim().length !in 1..500
        ) invalidRequest()
        // Without a key, the operation's own constructor default supplies the idempotency key.
        return key?.let { AttendanceAbsenceOperation(scope, request, it) }
            ?: AttendanceAbsenceOperation(scope, request)
    }

    suspend fun submitAbsence(
        operation: AttendanceAbsenceOperation
    ): AttendanceAbsenceResponse {
        return request(
            operation.context,
            mutation = true,
            sideEffect = true,
            key = operation.idempotencyKey,
            decode = { submitAbsenceCheck(it) }
        ) {
            api.submitAbsence(
                operation.context.header,
                checkNotNull(it),
                operation.idempotencyKey,
                operation.request
            )
        }
    }

    /**
     * Only the context is captured here. The upload's type and size are checked later by
     * photoBody, when attachAbsenceDocument runs.
     */
    fun prepareAbsenceDocument(
        absence: UUID,
        upload: AttendancePhotoUpload,
        key: UUID? = null
    ): AttendanceAbsenceDocumentOperation {
        return key?.let {
            AttendanceAbsenceDocumentOperation(context(), absence, upload, it)
        } ?: AttendanceAbsenceDocumentOperation(context(), absence, upload)
    }

    suspend fun attachAbsenceDocument(
        operation: AttendanceAbsenceDocumentOperation
    ): AttendanceAbsenceDocumentResponse {
        // photoBody runs before request, so an unsupported or oversized document fails here before
        // any CSRF fetch.
        val multipart = photoBody(operation.upload)
        return request(
            operation.context,
            mutation = true,
            sideEffect = true,
            key = operation.idempotencyKey,
            decode = { attachAbsenceDocumentValidation(it) }
        ) {
            api.attachAbsenceDocument(
                operation.context.header,
                checkNotNull(it),
                operation.idempotencyKey,
                operation.absencePublicId,
                multipart
            )
        }
    }

    suspend fun ownRequests(page: Int, size: Int): AttendanceRequestPageResponse {
        val scope = context()
        // Page 0 to 1000 and size 1 to 100 are accepted. For example, size 0 or page 1001 throws
        // before any call.
        if (page !in 0..1000 || size !in 1..100) invalidRequest()
        return request(scope, decode = { ownRequestsCheck(it) }) {
            // The last two API parameters are always null; this method does not expose those
            // filters.
            api.ownRequests(scope.header, page, size, null, null)
        }
    }

    suspend fun ownCorrection(correction: UUID): AttendanceCorrectionResponse {
        val scope = context()
        return request(scope, decode = { ownCorrectionValidation(correction, it) }) {
            api.ownCorrection(scope.header, correction)
        }
    }

    suspend fun ownAbsence(absence: UUID): AttendanceAbsenceResponse {
        val scope = context()
        return request(scope, decode = { ownAbsenceValidation(absence, it) }) {
            api.ownAbsence(scope.header, absence)
        }
    }

    fun prepareIncident(request: AttendanceIncidentReport): AttendanceIncidentOperation {
        val scope = context()
        validateReason(request.reason)
        // A location is optional for incidents; when one is present, it gets the same
        // finite-number check as marks.
        request.location?.let(::validateNumbers)
        return AttendanceIncidentOperation(scope, request)
    }

    suspend fun reportIncident(
        operation: AttendanceIncidentOperation
    ): AttendanceIncidentResponse {
        return request(
            operation.context,
            mutation = true,
            sideEffect = true,
            key = operation.idempotencyKey,
            decode = { reportIncidentCheck(it) }
        ) {
            api.reportIncident(
                operation.context.header,
                checkNotNull(it),
                operation.idempotencyKey,
                operation.request
            )
        }
    }

    suspend fun incidents(
        query: AttendanceIncidentQuery = AttendanceIncidentQuery()
    ): AttendanceIncidentPageResponse {
        val scope = context()
        query.validate(false)
        return request(scope, decode = { incidentsValidation(it) }) {
            api.incidents(
                scope.header,
                query.page,
                query.size,
                query.from?.toString(),
                query.to?.toString(),
                query.state,
                query.diagnostic
            )
        }
    }

    suspend fun incident(incident: UUID): AttendanceIncidentResponse {
        val scope = context()
        return request(scope, decode = { incidentValidation(it) }) { api.incident(scope.header, incident) }
    }

    suspend fun supervisedHistory(
        query: AttendanceHistoryQuery = AttendanceHistoryQuery()
    ): AttendancePageResponse {
        // With supervision true, only LOCATION_ADMINISTRATOR passes context. The company and
        // agency ids in the path come from the captured workspace and are not supplied by the
        // caller.
        val scope = context(supervision = true)
        query.validate(true)
        return request(scope, decode = { supervisedHistoryCheck(it) }) {
            api.supervisedHistory(
                scope.header,
                scope.workspace.company.publicId,
                scope.workspace.agency.publicId,
                query.page,
                query.size,
                query.date?.toString(),
                query.from?.toString(),
                query.to?.toString(),
                query.search,
                query.status,
                query.workerPublicId
            )
        }
    }

    suspend fun supervisedDetail(workday: UUID): AttendanceDayResponse {
        val scope = context(supervision = true)
        return request(scope, decode = { supervisedDetailCheck(it) }) {
            api.supervisedDetail(
                scope.header,
                scope.workspace.company.publicId,
                scope.workspace.agency.publicId,
                workday
            )
        }
    }

    suspend fun supervisedPhoto(workday: UUID, photo: UUID): ByteArray {
        val scope = context(supervision = true)
        return request(scope, decode = { privatePhoto(it) }) {
            api.supervisedPhoto(
                scope.header,
                scope.workspace.company.publicId,
                scope.workspace.agency.publicId,
                workday,
                photo
            )
        }
    }

    suspend fun supervisedIncidents(
        query: AttendanceIncidentQuery = AttendanceIncidentQuery()
    ): AttendanceIncidentPageResponse {
        val scope = context(supervision = true)
        query.validate(true)
        return request(scope, decode = { it.checkSupervisedIncidents() }) {
            api.supervisedIncidents(
                scope.header,
                scope.workspace.company.publicId,
                scope.workspace.agency.publicId,
                query.page,
                query.size,
                query.from?.toString(),
                query.to?.toString(),
                query.state,
                query.diagnostic,
                query.workerPublicId
            )
        }
    }

    suspend fun supervisedIncident(incident: UUID): AttendanceIncidentResponse {
        val scope = context(supervision = true)
        return request(scope, decode = { supervisedIncidentCheck(it) }) {
            api.supervisedIncident(
                scope.header,
                scope.workspace.company.publicId,
                scope.workspace.agency.publicId,
                incident
            )
        }
    }

    fun prepareIncidentClosure(
        incident: UUID,
        reason: String
    ): AttendanceIncidentClosureOperation {
        // The supervision role is checked when the operation is prepared. closeIncident then
        // checks only that the captured context still matches.
        val scope = context(supervision = true)
        validateReason(reason)
        return AttendanceIncidentClosureOperation(scope, incident, AttendanceIncidentClosure(reason))
    }

    suspend fun closeIncident(
        operation: AttendanceIncidentClosureOperation
    ): AttendanceIncidentResponse {
        return request(
            operation.context,
            mutation = true,
            sideEffect = true,
            key = operation.idempotencyKey,
            decode = { closeIncidentValidation(it) }
        ) { token ->
            api.closeIncident(
                operation.context.header,
                checkNotNull(token),
                operation.idempotencyKey,
                operation.context.workspace.company.publicId,
                operation.context.workspace.agency.publicId,
                operation.incidentPublicId,
                operation.request
            )
        }
    }

    /**
     * A missing JSESSIONID cookie for baseUrl yields null, which callers treat as SessionLost.
     */
    private fun session(): String? = cookies.find(baseUrl, "JSESSIONID")?.value

    /**
     * Checks run in order: session cookie, workspace present, resolved with scope LOCATION, then
     * role. For example, a CASHIER asking for supervision passes the role set but fails the second
     * role condition and gets UnsupportedRole. An IllegalArgumentException from building or
     * checking the context is reported as ContextRequired.
     */
    private fun context(supervision: Boolean = false): AttendanceContext {
        val currentSession = session() ?: throw AttendanceFailure(AttendanceFailureReason.SessionLost)
        val workspace = currentContext()
            ?: throw AttendanceFailure(AttendanceFailureReason.ContextRequired)
        if (!workspace.resolved || workspace.scope != "LOCATION") {
            throw AttendanceFailure(AttendanceFailureReason.ContextRequired)
        }
        if (workspace.role !in setOf("CASHIER", "LOCATION_ADMINISTRATOR") ||
            supervision && workspace.role != "LOCATION_ADMINISTRATOR"
        ) throw AttendanceFailure(AttendanceFailureReason.UnsupportedRole)
        return try {
            // requireCurrent reads the cookie and workspace again right away, so a change between
            // the reads above and the context's creation is caught.
            AttendanceContext(workspace, currentSession).also(::requireCurrent)
        } catch (_: IllegalArgumentException) {
            throw AttendanceFailure(AttendanceFailureReason.ContextRequired)
        }
    }

    /**
     * Fails with SessionLost when the cookie is gone, and with ContextChanged when the captured
     * scope no longer matches the workspace or session. It is called before, during and after each
     * request.
     */
    private fun requireCurrent(scope: AttendanceContext) {
        val session = session()
            ?: throw AttendanceFailure(AttendanceFailureReason.SessionLost)
        if (!scope.matches(currentContext(), session)) {
            throw AttendanceFailure(AttendanceFailureReason.ContextChanged)
        }
    }

    /**
     * T is the raw body type returned by Retrofit and R is the decoded result. call receives the
     * CSRF token, or null for reads. key is attached to every AttendanceFailure thrown from here,
     * so callers can retry with the same idempotency key.
     */
    private suspend fun <T : Any, R> request(
        scope: AttendanceContext,
        mutation: Boolean = false,
        sideEffect: Boolean = false,
        key: UUID? = null,
        decode: suspend (T) -> R,
        call: suspend (String?) -> Response<T>
    ): R {
        // sent becomes true just before a side-effecting call goes out. It then decides whether a
        // later failure is flagged outcomeUnknown, because the server may already have applied the
        // change.
        var sent = false
        // Holds the success body only when it is a raw ResponseBody, as for photos, so the finally
        // block closes it even if decoding fails.
        var activeResponse: ResponseBody? = null
        return try {
            currentCoroutineContext().ensureActive()
            requireCurrent(scope)
            // The CSRF fetch can suspend, so the context is checked again after it and right
            // before the call is made.
            suspend fun execute(): Response<T> {
                val token = if (mutation) csrfToken() else null
                requireCurrent(scope)
                sent = sideEffect
                return call(token).also { activeResponse = it.body() as? ResponseBody }
            }

            var response = execute()
            // Checked after each response, so a session or workspace change during the call makes
            // the result fail instead of being returned.
            checkResponseContext(scope, response)
            // Only mutations retry, and only on a 403 whose error code is the CSRF one. Any other
            // 403 fails at once.
            if (mutation && response.code() == 403) {
                val error = error(response)
                if (error?.code != CSRF_INVALID) {
                    throw failure(response.code(), error, sideEffect)
                }
                // A rejected CSRF token is refreshed and the call is retried once.
                sent = false
                // sent is cleared because the server rejected the token and did not act.
                // Invalidating makes the next execute fetch a fresh token. A second 403 falls
                // through to the non-200 check and is not retried again.
                csrf.invalidate()
                response = execute()
                checkResponseContext(scope, response)
            }
            // Only 200 counts as success. A 201 or 204, for example, matches no branch in failure
            // and becomes InvalidResponse.
            if (response.code() != 200) {
                throw failure(response.code(), error(response), sideEffect)
            }
            val body = response.body() ?: invalidResponse()
            // After decoding, cancellation and the context are checked again, so a result decoded
            // after a workspace switch is dropped with ContextChanged.
            decode(body).also {
                currentCoroutineContext().ensureActive()
                requireCurrent(scope)
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown as it is and is never wrapped into an AttendanceFailure.
            throw cancellation
        } catch (failure: AttendanceFailure) {
            // Rebuilds the failure with the idempotency key. A sent call that failed without an
            // HTTP status, through a context change, lost session or bad response, is marked
            // outcomeUnknown. For example, a confirm whose workspace changed during the call fails
            // with ContextChanged and outcomeUnknown true, while a 401 carries status 401 and
            // keeps its own flag.
            throw AttendanceFailure(
                failure.reason,
                failure.status,
                failure.code,
                failure.backendMessage,
                failure.outcomeUnknown || (
                    sent && failure.status == null && failure.reason in setOf(
                        AttendanceFailureReason.ContextChanged,
                        AttendanceFailureReason.SessionLost,
                        AttendanceFailureReason.InvalidResponse
                    )
                    ),
                key
            )
        } catch (_: IOException) {
            // I/O errors are reported through transportFailure, which can replace the reason with
            // a context failure and flags outcomeUnknown once the request was sent.
            throw transportFailure(scope, AttendanceFailureReason.Connection, sent, key)
        } catch (_: JsonParseException) {
            throw transportFailure(scope, AttendanceFailureReason.InvalidResponse, sent, key)
        } finally {
            activeResponse?.close()
        }
    }

    /**
     * Authentication failures while getting a token are mapped to the matching attendance reasons,
     * and any other reason becomes CsrfInvalid.
     */
    private suspend fun csrfToken(): String {
        return try {
            csrf.ensureCsrf()
        } catch (failure: AuthenticationFailure) {
            throw AttendanceFailure(
                when (failure.reason) {
                    AuthenticationFailureReason.SessionLost -> AttendanceFailureReason.SessionLost
                    AuthenticationFailureReason.Connection -> AttendanceFailureReason.Connection
                    AuthenticationFailureReason.Server -> AttendanceFailureReason.Server
                    else -> AttendanceFailureReason.CsrfInvalid
                }
            )
        }
    }

    /**
     * The error body is closed by use. A missing body, or JSON that fails to parse, gives null,
     * and status alone then drives the mapping.
     */
    private fun error(response: Response<*>): AttendanceErrorResponse? {
        return response.errorBody()?.use {
            try {
                gson.fromJson(it.charStream(), AttendanceErrorResponse::class.java)
            } catch (_: JsonParseException) {
                null
            }
        }
    }

    /**
     * Order matters. A 401 clears all cookies and invalidates the context before anything else,
     * and error codes are checked before plain statuses, so a 403 carrying CONTEXT_CHANGED becomes
     * ContextChanged, not Forbidden. outcomeUnknown is set only for side-effecting calls with a
     * 5xx status: a 503 on confirm is Server and unknown, while a 409 is Conflict and known.
     */
    private fun failure(
        status: Int,
        error: AttendanceErrorResponse?,
        sideEffect: Boolean
    ): AttendanceFailure {
        val reason = when {
            status == 401 -> {
                cookies.clear()
                invalidateContext()
                AttendanceFailureReason.SessionLost
            }
            error?.code == CSRF_INVALID -> AttendanceFailureReason.CsrfInvalid
            error?.code == "CONTEXT_CHANGED" -> {
                invalidateContext()
                AttendanceFailureReason.ContextChanged
            }
            status == 403 -> AttendanceFailureReason.Forbidden
            status == 422 -> AttendanceFailureReason.BusinessRule
            status == 400 -> AttendanceFailureReason.InvalidRequest
            status == 404 && error?.code == "WORKDAY_UNAVAILABLE" ->
                AttendanceFailureReason.WorkdayUnavailable
            status == 404 -> AttendanceFailureReason.NotFound
            status == 409 -> AttendanceFailureReason.Conflict
            status == 413 -> AttendanceFailureReason.PhotoTooLarge
            status == 415 -> AttendanceFailureReason.UnsupportedPhoto
            status == 429 -> AttendanceFailureReason.RateLimited
            status >= 500 -> AttendanceFailureReason.Server
            else -> AttendanceFailureReason.InvalidResponse
        }
        return AttendanceFailure(
            reason,
            status = status,
            code = error?.code,
            backendMessage = error?.message,
            outcomeUnknown = sideEffect && status >= 500
        )
    }

    /**
     * When the context is still current, the given reason is kept. Otherwise the context's own
     * reason, such as SessionLost, is reported. outcomeUnknown equals sent.
     */
    private fun transportFailure(
        scope: AttendanceContext,
        reason: AttendanceFailureReason,
        sent: Boolean,
        key: UUID?
    ): AttendanceFailure {
        val current = try {
            requireCurrent(scope)
            reason
        } catch (failure: AttendanceFailure) {
            failure.reason
        }
        return AttendanceFailure(current, outcomeUnknown = sent, idempotencyKey = key)
    }

    /**
     * Both bodies are closed before throwing, since neither will be read. A lost session that
     * comes with a 401 keeps status 401, so request does not mark it outcomeUnknown through the
     * sent rule.
     */
    private fun checkResponseContext(scope: AttendanceContext, response: Response<*>) {
        try {
            requireCurrent(scope)
        } catch (failure: AttendanceFailure) {
            response.errorBody()?.close()
            (response.body() as? ResponseBody)?.close()
            if (failure.reason == AttendanceFailureReason.SessionLost && response.code() == 401) {
                throw AttendanceFailure(AttendanceFailureReason.SessionLost, status = 401)
            }
            throw failure
        }
    }

    /**
     * Null components are allowed. Only NaN or infinite values are rejected.
     */
    private fun validateNumbers(location: ReportedAttendanceLocation) {
        listOf(location.latitude, location.longitude, location.accuracyMeters).forEach {
            if (it != null && !it.isFinite()) invalidRequest()
        }
    }

    private fun validateReason(reason: String) {
        if (reason.trim().length !in 1..500) invalidRequest()
    }

    /**
     * Only JPEG, PNG and WebP are accepted, and the type sets the part's file extension. The
     * declared size must be 1 byte to 8 MiB, so 0 bytes, like 9 MiB, is rejected as PhotoTooLarge.
     */
    private fun photoBody(upload: AttendancePhotoUpload): RequestBody {
        val extension = when (upload.mimeType) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> throw AttendanceFailure(AttendanceFailureReason.UnsupportedPhoto)
        }
        if (upload.sizeBytes !in 1..MAX_UPLOAD_BYTES) {
            throw AttendanceFailure(AttendanceFailureReason.PhotoTooLarge)
        }
        return oneShot(
            MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    "attendance.$extension",
                    AttendanceRepositoryPhotoBodyPart(upload)
                ).build()
        )
    }

    private fun confirmationBody(request: AttendanceConfirmationRequest): RequestBody {
        // Serializing once to UTF-8 bytes lets contentLength report the exact byte count that
        // writeTo sends.
        val json = gson.toJson(request).toByteArray(Charsets.UTF_8)
        return oneShot(object : RequestBody() {
            override fun contentType() = "application/json; charset=utf-8".toMediaType()

            override fun contentLength() = json.size.toLong()

            override fun writeTo(sink: BufferedSink) {
                sink.write(json)
            }
        })
    }

    // Marks the body as one-shot so OkHttp never replays it on its own.
    private fun oneShot(body: RequestBody): RequestBody = object : RequestBody() {
        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun isOneShot() = true

        override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
    }

    /**
     * Read on the IO dispatcher. The declared length is checked first; an unknown length reports
     * -1 and passes. The actual byte count is then checked after reading, so a body without a
     * length still cannot exceed 2,097,152 bytes.
     */
    private suspend fun privatePhoto(body: ResponseBody): ByteArray {
        return withContext(Dispatchers.IO) {
            body.use {
                if (it.contentLength() > MAX_STORED_BYTES) invalidResponse()
                val bytes = it.bytes()
                if (bytes.size > MAX_STORED_BYTES) invalidResponse()
                bytes
            }
        }
    }

    /**
     * MAX_STORED_BYTES is 2,097,152 bytes (2 MiB) for downloaded photos, and MAX_UPLOAD_BYTES is
     * 8,388,608 bytes (8 MiB) for uploads. CSRF_INVALID is the error code that triggers the single
     * retry.
     */
    private companion object {
        const val CSRF_INVALID = "AUTH_CSRF_INVALID"
        const val MAX_STORED_BYTES = 2 * 1024 * 1024
        const val MAX_UPLOAD_BYTES = 8L * 1024L * 1024L
    }
}
