/*
 * Clears the attendance view model when this composable leaves composition, unless the host
 * activity is only being recreated for a configuration change.
 */
package com.galdavik.manager.shell

import android.app.Activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.galdavik.manager.feature.attendance.presentation.MyAttendanceViewModel

@Composable
internal fun AttendanceViewModelDisposer(
    attendanceActivity: Activity?,
    myAttendanceViewModel: MyAttendanceViewModel
) {
    // A change of either key also runs onDispose for the old pair; with a null activity the model
    // is always cleared.
    DisposableEffect(attendanceActivity, myAttendanceViewModel) {
        onDispose {
            // Attendance state survives configuration changes such as rotation.
            val pendingConfigurationChange =
                attendanceActivity?.isChangingConfigurations == true
            if (!pendingConfigurationChange) {
                myAttendanceViewModel.clear()
            }
        }
    }
}
