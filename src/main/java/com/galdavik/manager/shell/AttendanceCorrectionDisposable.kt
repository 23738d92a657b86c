/*
 * Disposal result for a composition effect that clears the correction view model once the screen
 * leaves for good.
 */
package com.galdavik.manager.shell

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.galdavik.manager.feature.attendance.presentation.AttendanceCorrectionViewModel

internal class AttendanceCorrectionDisposable(
    private val attendanceActivity: Activity?,
    private val correctionViewModel: AttendanceCorrectionViewModel,
) : DisposableEffectResult {

    override fun dispose() {
        // Rotation and similar changes set isChangingConfigurations, and returning early keeps the
        // correction state across the recreated activity.
        if (attendanceActivity != null && attendanceActivity.isChangingConfigurations) return
        correctionViewModel.clear()
    }
}
