/*
 * Function object that forwards a no-argument callback to the attendance view model's retry.
 */
package com.galdavik.manager.shell

import com.galdavik.manager.feature.attendance.presentation.MyAttendanceViewModel

internal class MyAttendanceRetryAction(
    private val viewModel: MyAttendanceViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.retry()
    }
}
