/*
 * Removes one entry from a recovery manifest on the IO dispatcher and returns the store's updated
 * manifest, or the unchanged record if removal throws.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyAttendanceRequestDetailViewModel.removePendingManifest(
    record: AbsenceRecoveryStore.Manifest,
    entry: AbsenceRecoveryStore.Entry,
): AbsenceRecoveryStore.Manifest = withContext(Dispatchers.IO) {
    try {
        store.remove(record, entry)
    } catch (error: Exception) {
        record
    }
}
