/*
 * Clears the absence view model when its composition effect is disposed, so the screen's state
 * ends when the screen leaves.
 */
package com.galdavik.manager.shell

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.galdavik.manager.feature.attendance.presentation.AttendanceAbsenceViewModel

internal class AttendanceAbsenceDisposable(
    private val attendanceActivity: Activity?,
    private val absenceViewModel: AttendanceAbsenceViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        // A configuration change recreates the activity, so the state is kept; with a null
        // activity the view model is always cleared.
        if (attendanceActivity != null && attendanceActivity.isChangingConfigurations) return
        absenceViewModel.clear()
    }
}
