/*
 * Removes one entry from the given manifest through the store and stores the resulting manifest on
 * the view model.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore

internal suspend fun submitRemoveEntry(
    model: AttendanceAbsenceViewModel,
    current: AbsenceRecoveryStore.Manifest,
    entry: AbsenceRecoveryStore.Entry,
) {
    // Any Exception keeps the unchanged current manifest on the view model instead of propagating.
    model.manifest = try {
        model.store.remove(current, entry)
    } catch (e: Exception) {
        current
    }
}
