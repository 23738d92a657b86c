/*
 * Holds the attendance correction form state and derives values from its raw fields: the chosen
 * day, the parsed time and whether submission is allowed.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCorrectionResponse
import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import java.time.LocalTime
import java.util.UUID

data class AttendanceCorrectionState(
    val access: AttendanceCorrectionAccess = AttendanceCorrectionAccess.Loading,
    val message: String? = null,
    val siteName: String? = null,
    val workdays: List<RecordedAttendanceDay> = emptyList(),
    val loadingWorkdays: Boolean = false,
    val workdaysError: String? = null,
    val selectedWorkday: UUID? = null,
    val type: AttendanceMarkType? = null,
    val time: String = "",
    val nextDay: Boolean = false,
    val reason: String = "",
    val submitting: Boolean = false,
    val submissionError: String? = null,
    val submitted: AttendanceCorrectionResponse? = null,
) {
    /**
     * Matches selectedWorkday against publicId; null when nothing is selected or the loaded list
     * no longer holds that day.
     */
    val selectedDay: RecordedAttendanceDay?
        get() = workdays.firstOrNull { it.publicId == selectedWorkday }

    /**
     * Null unless both a type and a day are set; only the first mark of that type is used.
     */
    val originalTimes: List<String>?
        get() = type?.let { selectedType ->
            selectedDay?.marks?.firstOrNull { it.type == selectedType }?.officialTimes
        }

    val parsedTime: LocalTime?
        get() = parseCorrectionTime(time)

    /**
     * The reason is trimmed before its length check, so a reason of only spaces blocks submission.
     */
    val canSubmit: Boolean
        get() = access == AttendanceCorrectionAccess.Ready && !submitting &&
            selectedDay != null && type != null && parsedTime != null &&
            reason.trim().length in 1..CORRECTION_REASON_MAX
}
