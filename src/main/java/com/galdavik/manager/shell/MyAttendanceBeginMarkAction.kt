/*
 * Wraps the view model's beginMark as a function object, so it can be passed where a mark start
 * callback is expected.
 */
package com.galdavik.manager.shell

import com.galdavik.manager.feature.attendance.presentation.MyAttendanceMarkStart
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceViewModel

internal class MyAttendanceBeginMarkAction(
    private val viewModel: MyAttendanceViewModel,
) : (MyAttendanceMarkStart) -> Unit {

    override fun invoke(mark: MyAttendanceMarkStart) {
        viewModel.beginMark(mark)
    }
}
