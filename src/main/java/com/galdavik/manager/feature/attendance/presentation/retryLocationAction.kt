/*
 * Exposes the view model's retryLocation as a plain no-argument callback.
 */
package com.galdavik.manager.feature.attendance.presentation

internal fun retryLocationAction(viewModel: MyAttendanceViewModel): () -> Unit = viewModel::retryLocation
