/*
 * Exposes the view model's dismissLocation as a plain no-argument callback.
 */
package com.galdavik.manager.feature.attendance.presentation

internal fun dismissLocationAction(viewModel: MyAttendanceViewModel): () -> Unit = viewModel::dismissLocation
