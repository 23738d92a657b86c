/*
 * Prepares attendance location for a user by requesting a fresh fix, unless a flow is already
 * underway.
 */
package com.galdavik.manager.app.bootstrap

import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.location.AttendanceLocationProvider
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceViewModel

internal suspend fun startAttendanceLocation(
    model: MyAttendanceViewModel,
    userId: String,
    resolved: ResolvedWorkspaceContext,
    locations: AttendanceLocationProvider,
) {
    // A non-null camera or registration state means one of those flows is open, so no request is
    // made.
    if (model.cameraState.value != null || model.registrationState.value != null) return
    if (model.hasPendingMark(userId, resolved)) return
    locations.current(userId, requireFresh = true)
}
