/*
 * Absence classification reply; every field is nullable, so readers must handle missing values.
 */
package com.galdavik.manager.feature.attendance.data.remote

import java.util.UUID

data class AttendanceAbsenceClassificationResponse(val publicId: UUID?, val type: String?, val from: String?, val to: String?, val decisionPublicId: UUID?)
