/*
 * Uploads one pending recovery entry through the view model's store and returns the resulting
 * photo upload.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import com.galdavik.manager.feature.attendance.data.repository.AttendancePhotoUpload

internal suspend fun MyAttendanceRequestDetailViewModel.uploadPendingEntry(entry: AbsenceRecoveryStore.Entry): AttendancePhotoUpload = store.upload(entry)
