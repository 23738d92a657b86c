package com.galdavik.manager.feature.attendance.presentation

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to the view model's retry(), handed to the screen as a callback.
internal class MyAttendanceRequestDetailRetryReference(
	viewModel: MyAttendanceRequestDetailViewModel,
) : FunctionReferenceImpl(0, viewModel, MyAttendanceRequestDetailViewModel::class.java, "retry", "retry()V", 0), () -> Any? {
	/**
	 * The receiver is the view model given to the constructor, so each invoke() calls retry() on
	 * it.
	 */
	override fun invoke() {
		(receiver as MyAttendanceRequestDetailViewModel).retry()
	}
}
