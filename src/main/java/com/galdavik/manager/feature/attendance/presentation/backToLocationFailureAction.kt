/*
 * Exposes the view model's backToLocationFailure as a plain no-argument callback.
 */
package com.galdavik.manager.feature.attendance.presentation

internal fun backToLocationFailureAction(viewModel: MyAttendanceViewModel): () -> Unit = viewModel::backToLocationFailure
