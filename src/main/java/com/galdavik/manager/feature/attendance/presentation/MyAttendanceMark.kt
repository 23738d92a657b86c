/*
 * A mark type with its official times as display strings, possibly several per type.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.remote.AttendanceMarkType

data class MyAttendanceMark(val type: AttendanceMarkType, val officialTimes: List<String>)
