/*
 * Returns the manifest the view model's store yields from peek for the expected actor, which may
 * be null.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceRecoveryStore

private suspend fun MyAttendanceRequestDetailViewModel.peekSavedManifest(expectedActor: String): AbsenceRecoveryStore.Manifest? {
    return store.peek(expectedActor)
}
