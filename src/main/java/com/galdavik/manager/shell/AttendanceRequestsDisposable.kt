/*
 * Clears the attendance requests view model when its effect is disposed, unless the activity is
 * being recreated.
 */
package com.galdavik.manager.shell

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.galdavik.manager.feature.attendance.presentation.MyAttendanceRequestsViewModel

internal class AttendanceRequestsDisposable(
    private val attendanceActivity: Activity?,
    private val requestsViewModel: MyAttendanceRequestsViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        // isChangingConfigurations is true only during recreation, so leaving the screen normally
        // clears the requests state.
        if (attendanceActivity != null && attendanceActivity.isChangingConfigurations) return
        requestsViewModel.clear()
    }
}
