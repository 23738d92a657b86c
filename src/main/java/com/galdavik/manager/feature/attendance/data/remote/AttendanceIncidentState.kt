/*
 * Lists the two states an attendance incident can be in: open or closed.
 */
package com.galdavik.manager.feature.attendance.data.remote

enum class AttendanceIncidentState { OPEN, CLOSED }
