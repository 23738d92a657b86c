/*
 * Returns the recovery manifest the store holds for the actor, or null when peek finds none.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore

internal suspend fun startSaved(
    model: AttendanceAbsenceViewModel,
    actor: String,
): AbsenceRecoveryStore.Manifest? {
    return model.store.peek(actor)
}
