/*
 * Validates attendance server responses before use. Each `checked()` extension runs field guards
 * inside `apply` and returns the same object, so callers can chain it. The guards are the private
 * helpers at the bottom of the file. Any failed guard calls `invalidResponse()`, which throws
 * `AttendanceFailure` with `InvalidResponse` and stops at the first bad field. Nested responses
 * are validated through their own `checked()`; for example, a confirmation's continuation must
 * pass the check-response rule.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceDocumentResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCheckResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceConfirmationResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceCurrentResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceDayResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceDecisionResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentPageResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceIncidentState
import com.galdavik.manager.feature.attendance.data.remote.AttendancePageResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendancePhotoUploadResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestPageResponse

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

fun AttendanceCurrentResponse.checked(): AttendanceCurrentResponse =
    apply {
        // Only the parse matters here, because the parsed date and zone are thrown away.
        date(businessDate)
        zone(timeZone)
        // The workday is optional, but when it is present it must pass the full day validation.
        workday?.checked()
    }

fun AttendancePageResponse.checked(): AttendancePageResponse =
    apply {
        pagination(page, size, totalElements, totalPages)
        // A missing items list, or any null row, fails the whole page; an empty list passes.
        items.rows().forEach { it.checked() }
    }

fun AttendanceDayResponse.checked(): AttendanceDayResponse =
    apply {
        present(workdayPublicId)
        date(workDate)
        zone(timeZone)
        // The worker must be present. Its names only need to be non-null, while its role must be
        // non-blank.
        val worker = worker ?: invalidResponse()
        present(worker.publicId)
        present(worker.firstName)
        present(worker.lastName)
        text(worker.role)
        // Planned times are optional, but when given they must parse as instants.
        plannedStartAt?.let(::instant)
        plannedEndAt?.let(::instant)
        // A missing version counts as -1, so both null and negative values fail; zero passes.
        if ((workdayVersion ?: -1L) < 0L) invalidResponse()
        present(status)
        present(eventsTruncated)
        marks.rows().forEach { mark ->
            present(mark.type)
            // Each nested events list and photos list must be present, even when it is empty.
            mark.events.rows().forEach { event ->
                present(event.markPublicId)
                present(event.actorUserPublicId)
                instant(event.occurredAt)
                instant(event.recordedAt)
                text(event.source)
                present(event.photosTruncated)
                event.photos.rows().forEach { present(it.publicId) }
            }
        }
    }

fun AttendanceCheckResponse.checked(): AttendanceCheckResponse =
    apply {
        // A null canContinue fails before the pairing check; for example, canContinue true with a
        // null nextMark also fails.
        val allows = canContinue ?: invalidResponse()
        // A next mark is expected exactly when the workday can continue.
        if ((workdayVersion ?: -1L) < 0L || allows != (nextMark != null)) invalidResponse()
    }

fun AttendanceConfirmationResponse.checked(): AttendanceConfirmationResponse =
    apply {
        present(markPublicId)
        present(type)
        instant(recordedAt)
        present(photoPublicId)
        (continuation ?: invalidResponse()).checked()
    }

fun AttendancePhotoUploadResponse.checked(): AttendancePhotoUploadResponse =
    apply {
        present(uploadPublicId)
        instant(expiresAt)
    }

fun AttendanceCorrectionResponse.checked(): AttendanceCorrectionResponse =
    apply {
        present(publicId)
        present(workdayPublicId)
        date(workDate)
        present(type)
        text(requestedLocalAt)
        zone(timeZone)
        instant(requestedAt)
        text(reason)
        instant(submittedAt)
        present(state)
        // A null decisions list is accepted here, whereas the absence documents list below must be
        // present.
        decisions?.forEach { it.checked() }
    }

fun AttendanceDecisionResponse.checked(): AttendanceDecisionResponse =
    apply {
        present(publicId)
        text(action)
        instant(decidedAt)
    }

fun AttendanceAbsenceResponse.checked(): AttendanceAbsenceResponse =
    apply {
        present(publicId)
        date(from)
        date(to)
        zone(timeZone)
        text(reason)
        text(explanation)
        instant(submittedAt)
        present(state)
        documents.rows().forEach { it.checked() }
        decisions?.forEach { it.checked() }
    }

fun AttendanceAbsenceDocumentResponse.checked(): AttendanceAbsenceDocumentResponse =
    apply {
        present(publicId)
        text(mimeType)
        // A missing size counts as 0, so null, zero and negative sizes fail; a size of 1 passes.
        if ((byteSize ?: 0) <= 0) invalidResponse()
        instant(receivedAt)
    }

fun AttendanceRequestPageResponse.checked(): AttendanceRequestPageResponse =
    apply {
        pagination(page, size, totalElements, totalPages)
        items.rows().forEach { item ->
            present(item.type)
            present(item.publicId)
            date(item.from)
            date(item.to)
            text(item.summary)
            present(item.state)
            instant(item.submittedAt)
        }
    }

fun AttendanceIncidentPageResponse.checked(): AttendanceIncidentPageResponse =
    apply {
        pagination(page, size, totalElements, totalPages)
        items.rows().forEach { it.checked() }
    }

fun AttendanceIncidentResponse.checked(): AttendanceIncidentResponse =
    apply {
        present(publicId)
        present(workerPublicId)
        text(experience)
        // Workday id and version come together or not at all.
        if ((workdayPublicId == null) != (workdayVersion == null) ||
            (workdayVersion != null && workdayVersion < 0L)
        ) {
            // Examples: both fields null passes, an id with a null version fails, and a version of
            // -1 fails.
            invalidResponse()
        }
        present(requestedMark)
        instant(reportedAt)
        text(reason)
        present(diagnostic)
        // Only this exact literal passes; null or any other basis fails.
        if (diagnosticBasis != "SERVER_REVALIDATION") invalidResponse()
        // A reported location's capture time is checked only when both the location and the time
        // exist.
        reportedLocation?.capturedAt?.let(::instant)
        perimeter?.let {
            val latitude = it.latitude
            val longitude = it.longitude
            val radius = it.radiusMeters
            val accuracy = it.maxAccuracyMeters
            val age = it.maxAgeSeconds
            // Every coordinate, the radius and the accuracy must be non-null and finite, so NaN or
            // infinity fails. A missing max age counts as 0, so the age must be at least 1.
            if (latitude == null || !latitude.isFinite() ||
                longitude == null || !longitude.isFinite() ||
                radius == null || !radius.isFinite() ||
                accuracy == null || !accuracy.isFinite() ||
                (age ?: 0L) <= 0L
            ) {
                invalidResponse()
            }
        }
        // Photo details are only allowed alongside a verified upload.
        if (verifiedPhotoUploadPublicId != null) {
            // A verified upload requires a non-blank status and a parseable expiry.
            text(photoStatus)
            instant(photoExpiresAt)
        } else if (photoStatus != null || photoExpiresAt != null) {
            invalidResponse()
        }
        present(state)
        // A CLOSED state requires a decision, and every other state forbids one.
        if ((state == AttendanceIncidentState.CLOSED) != (decision != null)) invalidResponse()
        decision?.let {
            present(it.publicId)
            present(it.actorPublicId)
            instant(it.closedAt)
            text(it.reason)
        }
    }

/**
 * Each field is checked on its own. Page must be at least 0, size must be 1..100, and both totals
 * must be at least 0, while nulls default to -1 and fail. For example, page 0, size 20, total 0,
 * pages 0 passes.
 */
private fun pagination(page: Int?, size: Int?, total: Long?, pages: Long?) {
    if ((page ?: -1) < 0 ||
        size == null || size !in 1..100 ||
        (total ?: -1L) < 0L ||
        (pages ?: -1L) < 0L
    ) {
        invalidResponse()
    }
}

// Rejects a missing list or one holding null rows.
private fun <T : Any> List<T?>?.rows(): List<T> =
    this?.takeIf { rows -> rows.all { it != null } }?.map { it!! } ?: invalidResponse()

/**
 * Any non-null value passes, so a false Boolean or an empty string is accepted.
 */
private fun present(value: Any?) {
    if (value == null) invalidResponse()
}

/**
 * Null, empty and whitespace-only strings fail.
 */
private fun text(value: String?) {
    if (value.isNullOrBlank()) invalidResponse()
}

/**
 * Parses with `LocalDate.parse`'s default ISO local-date format; an unparseable string becomes
 * `invalidResponse()`.
 */
private fun date(value: String?): LocalDate =
    parseBoundary { LocalDate.parse(value ?: invalidResponse()) }

/**
 * Unknown or malformed zone ids throw `DateTimeException` subtypes, which are mapped to the same
 * failure.
 */
private fun zone(value: String?): ZoneId =
    parseBoundary { ZoneId.of(value ?: invalidResponse()) }

private fun instant(value: String?): Instant =
    parseBoundary { Instant.parse(value ?: invalidResponse()) }

/**
 * Only `DateTimeException` (including its parse subclass) is converted. An `AttendanceFailure`
 * thrown inside the block for a null input is not caught and propagates as is.
 */
private inline fun <T> parseBoundary(block: () -> T): T =
    try {
        block()
    } catch (e: DateTimeException) {
        invalidResponse()
    }

/**
 * The `Nothing` return type lets callers use this after `?:` or in expression position.
 */
fun invalidResponse(): Nothing =
    throw AttendanceFailure(AttendanceFailureReason.InvalidResponse)
