/*
 * Absence document metadata reply; every field may be absent and is nullable.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceAbsenceDocumentResponse(val publicId: UUID?, val mimeType: String?, val byteSize: Int?, val receivedAt: String?)
