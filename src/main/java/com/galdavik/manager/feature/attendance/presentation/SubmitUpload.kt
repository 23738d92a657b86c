/*
 * Uploads one recovery-store entry through the view model's store and returns the store's photo
 * upload result unchanged.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import com.galdavik.manager.feature.attendance.data.repository.AttendancePhotoUpload

internal suspend fun submitUpload(
    model: AttendanceAbsenceViewModel,
    entry: AbsenceRecoveryStore.Entry,
): AttendancePhotoUpload {
    return model.store.upload(entry)
}
