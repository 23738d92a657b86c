package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestState
import com.galdavik.manager.feature.attendance.data.remote.AttendanceRequestType
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID

/** One request in the employee's request list: its type, public id, date range and state. */
data class MyRequestItem(
    val type: AttendanceRequestType,
    val publicId: UUID,
    val from: LocalDate,
    val to: LocalDate,
    val state: AttendanceRequestState,
    val detail: String? = null,
    val note: String? = null,
    /** Number of documents on the request that are still pending. */
    val pendingDocuments: Int = 0,
) {
    /**
     * Month comes from the start date alone, so a request running into the next month is grouped
     * under the month it starts in; it is recomputed on every read.
     */
    val month: YearMonth get() = YearMonth.from(from)
}
