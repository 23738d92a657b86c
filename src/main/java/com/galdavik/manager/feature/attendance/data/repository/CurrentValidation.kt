/*
 * Returns whatever checked() yields for the current attendance response, with no extra test.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendanceCurrentResponse

internal suspend fun currentValidation(response: AttendanceCurrentResponse): AttendanceCurrentResponse = response.checked()
