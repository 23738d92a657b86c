/*
 * Suspends on the view model's prepareForegroundLocation and returns its result unchanged.
 */
package com.galdavik.manager.feature.attendance.presentation

internal suspend fun runPrepareForegroundLocation(viewModel: MyAttendanceViewModel) = viewModel.prepareForegroundLocation()
