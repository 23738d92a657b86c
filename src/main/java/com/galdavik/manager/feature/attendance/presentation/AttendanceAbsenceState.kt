/*
 * Holds the absence form's input and progress, plus derived flags that combine those fields into
 * edit and submit rules. A registered absence locks editing yet bypasses field validation for
 * submit.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceAbsenceResponse
import java.time.LocalDate

data class AttendanceAbsenceState(
    val access: AttendanceAbsenceAccess = AttendanceAbsenceAccess.Loading,
    val message: String? = null,
    val siteName: String? = null,
    val period: Boolean = false,
    val from: LocalDate = LocalDate.now(),
    val to: LocalDate = LocalDate.now(),
    val reason: String = "",
    val explanation: String = "",
    val documents: List<AbsenceDocumentDraft> = emptyList(),
    val addingDocument: Boolean = false,
    val documentError: String? = null,
    val submitting: Boolean = false,
    val error: String? = null,
    val registeredAbsence: AttendanceAbsenceResponse? = null,
    val submitted: AttendanceAbsenceResponse? = null,
) {
    val registered: Boolean
        get() = registeredAbsence != null

    /**
     * Failed drafts count too, e.g. Uploaded, Failed, Pending gives 2.
     */
    val pendingDocuments: Int
        get() = documents.count { it.status != AbsenceDocumentStatus.Uploaded }

    val locked: Boolean
        get() = registered || submitting

    /**
     * Drafts of any status, including Failed, fill a slot; three block adding.
     */
    val canAddDocument: Boolean
        get() = !submitting && !addingDocument && documents.size < ABSENCE_DOCUMENT_LIMIT

    /**
     * Lengths are measured after trimming, so blank text fails; dates matter only for a period,
     * where to may equal from.
     */
    val canSubmit: Boolean
        get() = access == AttendanceAbsenceAccess.Ready &&
            !submitting &&
            !addingDocument &&
            (registered ||
                (reason.trim().length in 1..ABSENCE_REASON_MAX &&
                    explanation.trim().length in 1..ABSENCE_EXPLANATION_MAX &&
                    (!period || !to.isBefore(from))))
}
