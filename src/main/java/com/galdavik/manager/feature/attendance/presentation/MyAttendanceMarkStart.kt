/*
 * Names the next mark to record: the workday by public UUID, the version that workday is expected
 * to have, and the mark type.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType
import java.util.UUID

data class MyAttendanceMarkStart(
    val workdayPublicId: UUID,
    val expectedVersion: Long,
    val type: AttendanceMarkType
)
