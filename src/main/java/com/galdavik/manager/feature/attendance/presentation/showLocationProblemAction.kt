/*
 * Exposes the view model's showLocationProblem as a plain no-argument callback.
 */
package com.galdavik.manager.feature.attendance.presentation

internal fun showLocationProblemAction(viewModel: MyAttendanceViewModel): () -> Unit = viewModel::showLocationProblem
