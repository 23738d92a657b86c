package com.galdavik.manager.feature.attendance.presentation

/**
 * Which date the absence screen's date picker is choosing.
 */
internal enum class AbsencePicker { From, To }
