/*
 * Clears the attendance request detail view model when its effect is disposed, except while the
 * activity is recreated.
 */
package com.galdavik.manager.shell

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestDetailViewModel

internal class AttendanceDetailDisposable(
    private val attendanceActivity: Activity?,
    private val detailViewModel: MyAttendanceRequestDetailViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        // The check runs only when an activity is present; without one, disposal always clears the
        // detail view model.
        if (attendanceActivity != null && attendanceActivity.isChangingConfigurations) return
        detailViewModel.clear()
    }
}
