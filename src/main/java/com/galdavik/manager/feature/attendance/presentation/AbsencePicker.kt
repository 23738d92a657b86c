package com.galdavik.manager.feature.attendance.presentation

/**
 * File-private, so no other file can refer to From or To.
 */
private enum class AbsencePicker { From, To }
