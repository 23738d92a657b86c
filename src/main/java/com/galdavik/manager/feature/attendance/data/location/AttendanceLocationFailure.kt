/*
 * Exception that carries a location failure reason and uses the reason's name as its message.
 */
package com.galdavik.manager.feature.attendance.data.location

class AttendanceLocationFailure(val reason: AttendanceLocationFailureReason) : RuntimeException(reason.name)
