/*
 * The two targets a correction picker can select: a whole workday or a single mark.
 */
package com.galdavik.manager.feature.attendance.presentation

internal enum class CorrectionPicker { Workday, Mark }
