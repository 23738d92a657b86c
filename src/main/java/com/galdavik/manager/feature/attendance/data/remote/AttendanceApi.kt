/*
 * Declares the Retrofit endpoints for attendance, split between the caller's own routes under OWN
 * and supervised routes under SITE, which also take a company and a location in the path. Every
 * method sends X-Workspace-Context, and every POST also sends X-XSRF-TOKEN. Confirm, submit,
 * attach, report and close require an Idempotency-Key, uploadPhoto takes one optionally, and
 * prepareCurrent and prevalidate send none. Photo upload, prevalidation, mark confirmation, detail
 * and photo download all address a workday by its public id in the path. Paged lists take page and
 * size, and each nullable filter is left out of the query when it is null.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Prefix for routes whose path carries no company or location.
 */
private const val OWN = "api/v1/workspace/attendance"

private const val SITE =
    "api/v1/workspace/companies/{companyPublicId}/locations/{locationPublicId}/attendance"

/**
 * Each method returns Response<T>, so an HTTP error status reaches the caller as a response to
 * inspect rather than as an exception, while network failures still throw from the suspend call.
 */
internal interface AttendanceApi {
    @GET("$OWN/workdays/current")
    suspend fun current(@Header("X-Workspace-Context") context: String): Response<AttendanceCurrentResponse>

    /**
     * Same path as current() but sent as a POST, which needs the XSRF token; it sends no body and
     * no idempotency key, so a retry goes out as a plain second request.
     */
    @POST("$OWN/workdays/current")
    suspend fun prepareCurrent(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
    ): Response<AttendanceCurrentResponse>

    /**
     * The photo goes as a raw RequestBody, and type is written into the query through Retrofit's
     * string conversion. The key defaults to null, and Retrofit leaves a null header out, so a
     * caller that passes no key sends no Idempotency-Key header.
     */
    @POST("$OWN/workdays/{workdayPublicId}/photos")
    suspend fun uploadPhoto(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Path("workdayPublicId") workday: UUID,
        @Query("type") type: AttendanceMarkType,
        @Body file: RequestBody,
        @Header("Idempotency-Key") key: UUID? = null,
    ): Response<AttendancePhotoUploadResponse>

    /**
     * The request is converted to the body by the configured converter; in the reply, canContinue,
     * nextMark and workdayVersion are all nullable.
     */
    @POST("$OWN/workdays/{workdayPublicId}/prevalidate")
    suspend fun prevalidate(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Path("workdayPublicId") workday: UUID,
        @Body request: AttendancePrevalidationRequest,
    ): Response<AttendanceCheckResponse>

    /**
     * Unlike prevalidate, the body is a prebuilt RequestBody passed through unconverted, and the
     * Idempotency-Key is required rather than defaulted.
     */
    @POST("$OWN/workdays/{workdayPublicId}/marks")
    suspend fun confirm(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Header("Idempotency-Key") key: UUID,
        @Path("workdayPublicId") workday: UUID,
        @Body request: RequestBody,
    ): Response<AttendanceConfirmationResponse>

    /**
     * Every filter is optional; Retrofit omits a null query parameter.
     */
    @GET("$OWN/workdays")
    suspend fun history(
        @Header("X-Workspace-Context") context: String,
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("date") date: String?,
        @Query("from") from: String?,
        @Query("to") to: String?,
        @Query("status") status: AttendanceStatus?,
    ): Response<AttendancePageResponse>

    @GET("$OWN/workdays/{workdayPublicId}")
    suspend fun detail(
        @Header("X-Workspace-Context") context: String,
        @Path("workdayPublicId") workday: UUID,
    ): Response<AttendanceDayResponse>

    @Streaming
    @GET("$OWN/workdays/{workdayPublicId}/photos/{photoPublicId}")
    suspend fun photo(
        @Header("X-Workspace-Context") context: String,
        @Path("workdayPublicId") workday: UUID,
        @Path("photoPublicId") photo: UUID,
    ): Response<ResponseBody>

    /**
     * Company and location are plain strings that Retrofit encodes into the path. Null filters,
     * workerPublicId included, are omitted.
     */
    @GET("$SITE/workdays")
    suspend fun supervisedHistory(
        @Header("X-Workspace-Context") context: String,
        @Path("companyPublicId") company: String, @Path("locationPublicId") location: String,
        @Query("page") page: Int, @Query("size") size: Int, @Query("date") date: String?,
        @Query("from") from: String?, @Query("to") to: String?, @Query("search") search: String?,
        @Query("status") status: AttendanceStatus?, @Query("workerPublicId") worker: UUID?,
    ): Response<AttendancePageResponse>

    @GET("$SITE/workdays/{workdayPublicId}")
    suspend fun supervisedDetail(
        @Header("X-Workspace-Context") context: String,
        @Path("companyPublicId") company: String, @Path("locationPublicId") location: String,
        @Path("workdayPublicId") workday: UUID,
    ): Response<AttendanceDayResponse>

    /**
     * Streams like photo(), with the same duty to close the body.
     */
    @Streaming
    @GET("$SITE/workdays/{workdayPublicId}/photos/{photoPublicId}")
    suspend fun supervisedPhoto(
        @Header("X-Workspace-Context") context: String,
        @Path("companyPublicId") company: String, @Path("locationPublicId") location: String,
        @Path("workdayPublicId") workday: UUID,
        @Path("photoPublicId") photo: UUID,
    ): Response<ResponseBody>

    /**
     * A null state or type is left out of the query.
     */
    @GET("$OWN/requests")
    suspend fun ownRequests(
        @Header("X-Workspace-Context") context: String,
        @Query("page") page: Int, @Query("size") size: Int,
        @Query("state") state: AttendanceRequestState?, @Query("type") type: AttendanceRequestType?,
    ): Response<AttendanceRequestPageResponse>

    /**
     * The idempotency key is required; ownCorrection fetches a correction again by its public id.
     */
    @POST("$OWN/corrections")
    suspend fun submitCorrection(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Header("Idempotency-Key") key: UUID,
        @Body request: AttendanceCorrectionRequest,
    ): Response<AttendanceCorrectionResponse>

    @GET("$OWN/corrections/{correctionPublicId}")
    suspend fun ownCorrection(
        @Header("X-Workspace-Context") context: String,
        @Path("correctionPublicId") correction: UUID,
    ): Response<AttendanceCorrectionResponse>

    /**
     * The returned publicId is nullable, while ownAbsence and attachAbsenceDocument need a
     * non-null UUID in the path, so callers must check it before chaining those calls.
     */
    @POST("$OWN/absence-justifications")
    suspend fun submitAbsence(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Header("Idempotency-Key") key: UUID,
        @Body request: AttendanceAbsenceRequest,
    ): Response<AttendanceAbsenceResponse>

    @GET("$OWN/absence-justifications/{absencePublicId}")
    suspend fun ownAbsence(
        @Header("X-Workspace-Context") context: String,
        @Path("absencePublicId") absence: UUID,
    ): Response<AttendanceAbsenceResponse>

    /**
     * Each document upload carries its own required idempotency key, and the file goes as a raw
     * RequestBody, as in uploadPhoto.
     */
    @POST("$OWN/absence-justifications/{absencePublicId}/documents")
    suspend fun attachAbsenceDocument(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Header("Idempotency-Key") key: UUID,
        @Path("absencePublicId") absence: UUID,
        @Body file: RequestBody,
    ): Response<AttendanceAbsenceDocumentResponse>

    /**
     * The report body is converted by the configured converter, and the idempotency key is
     * required.
     */
    @POST("$OWN/incidents")
    suspend fun reportIncident(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Header("Idempotency-Key") key: UUID,
        @Body request: AttendanceIncidentReport,
    ): Response<AttendanceIncidentResponse>

    /**
     * State, diagnostic and date range are optional; null ones are omitted.
     */
    @GET("$OWN/incidents")
    suspend fun incidents(
        @Header("X-Workspace-Context") context: String,
        @Query("page") page: Int, @Query("size") size: Int,
        @Query("from") from: String?, @Query("to") to: String?,
        @Query("state") state: AttendanceIncidentState?,
        @Query("diagnostic") diagnostic: AttendanceDiagnostic?,
    ): Response<AttendanceIncidentPageResponse>

    @GET("$OWN/incidents/{incidentPublicId}")
    suspend fun incident(
        @Header("X-Workspace-Context") context: String,
        @Path("incidentPublicId") incident: UUID,
    ): Response<AttendanceIncidentResponse>

    /**
     * Same filters as incidents() plus an optional worker; each null filter, worker included, is
     * left out of the query.
     */
    @GET("$SITE/incidents")
    suspend fun supervisedIncidents(
        @Header("X-Workspace-Context") context: String,
        @Path("companyPublicId") company: String, @Path("locationPublicId") location: String,
        @Query("page") page: Int, @Query("size") size: Int,
        @Query("from") from: String?, @Query("to") to: String?,
        @Query("state") state: AttendanceIncidentState?,
        @Query("diagnostic") diagnostic: AttendanceDiagnostic?,
        @Query("workerPublicId") worker: UUID?,
    ): Response<AttendanceIncidentPageResponse>

    @GET("$SITE/incidents/{incidentPublicId}")
    suspend fun supervisedIncident(
        @Header("X-Workspace-Context") context: String,
        @Path("companyPublicId") company: String, @Path("locationPublicId") location: String,
        @Path("incidentPublicId") incident: UUID,
    ): Response<AttendanceIncidentResponse>

    /**
     * This is the only supervised write: it needs the XSRF token, an idempotency key and both site
     * path values, and sends a closure body.
     */
    @POST("$SITE/incidents/{incidentPublicId}/close")
    suspend fun closeIncident(
        @Header("X-Workspace-Context") context: String,
        @Header("X-XSRF-TOKEN") csrf: String,
        @Header("Idempotency-Key") key: UUID,
        @Path("companyPublicId") company: String, @Path("locationPublicId") location: String,
        @Path("incidentPublicId") incident: UUID,
        @Body request: AttendanceIncidentClosure,
    ): Response<AttendanceIncidentResponse>
}
