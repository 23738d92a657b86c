/*
 * Exposes the view model's closeRegistration as a plain no-argument callback.
 */
package com.galdavik.manager.feature.attendance.presentation

internal fun closeRegistrationAction(viewModel: MyAttendanceViewModel): () -> Unit = viewModel::closeRegistration
