/*
 * Holds one attached absence document's id, name, type and byte size, starting Pending.
 */
package com.galdavik.manager.feature.attendance.presentation

import java.util.UUID

data class AbsenceDocumentDraft(
    val id: UUID,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val status: AbsenceDocumentStatus = AbsenceDocumentStatus.Pending,
)
