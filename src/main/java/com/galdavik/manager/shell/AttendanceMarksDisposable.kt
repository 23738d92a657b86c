/*
 * Disposal result that clears the attendance marks view model when its screen leaves composition.
 */
package com.galdavik.manager.shell

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceMarksViewModel

internal class AttendanceMarksDisposable(
    private val attendanceActivity: Activity?,
    private val marksViewModel: MyAttendanceMarksViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        // An early return during a configuration change keeps the marks state for the recreated
        // activity.
        if (attendanceActivity != null && attendanceActivity.isChangingConfigurations) return
        marksViewModel.clear()
    }
}
