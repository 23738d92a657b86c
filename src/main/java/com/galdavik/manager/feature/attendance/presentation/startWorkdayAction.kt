/*
 * Exposes the view model's startWorkday as a plain no-argument callback.
 */
package com.galdavik.manager.feature.attendance.presentation

internal fun startWorkdayAction(viewModel: MyAttendanceViewModel): () -> Unit = viewModel::startWorkday
