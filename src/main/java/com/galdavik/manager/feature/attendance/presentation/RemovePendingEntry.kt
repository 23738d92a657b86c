/*
 * Removes one entry from a recovery manifest through the store and sets the view model's manifest
 * to the result.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore

internal suspend fun MyAttendanceRequestDetailViewModel.removePendingEntry(record: AbsenceRecoveryStore.Manifest, entry: AbsenceRecoveryStore.Entry) {
    manifest = try {
        store.remove(record, entry)
    } catch (e: Exception) {
        record
    }
}
