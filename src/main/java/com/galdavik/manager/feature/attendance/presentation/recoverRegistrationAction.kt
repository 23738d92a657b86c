/*
 * Exposes the view model's recoverRegistration as a plain no-argument callback.
 */
package com.galdavik.manager.feature.attendance.presentation

internal fun recoverRegistrationAction(viewModel: MyAttendanceViewModel): () -> Unit = viewModel::recoverRegistration
