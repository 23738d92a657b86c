/*
 * Bundles what a camera start needs: the mark start, the reported location, and the actor id and
 * workspace context, which only this module can construct or read.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.core.context.model.ResolvedWorkspaceContext
import com.galdavik.manager.feature.attendance.data.remote.ReportedAttendanceLocation

class AttendanceCameraStart internal constructor(
    val mark: MyAttendanceMarkStart,
    val location: ReportedAttendanceLocation,
    internal val actorPublicId: String,
    internal val context: ResolvedWorkspaceContext
)
