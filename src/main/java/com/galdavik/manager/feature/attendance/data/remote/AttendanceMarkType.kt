/*
 * Names the four attendance marks; their declaration order fixes each ordinal.
 */
package com.galdavik.manager.feature.attendance.data.remote

enum class AttendanceMarkType { CLOCK_IN, BREAK_START, BREAK_END, CLOCK_OUT }
