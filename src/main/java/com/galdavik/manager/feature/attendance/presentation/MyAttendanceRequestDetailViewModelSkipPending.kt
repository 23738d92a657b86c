/*
 * Clears the recovery store on the IO dispatcher and swallows any exception, so callers continue
 * whatever the outcome.
 */
package com.galdavik.manager.feature.attendance.presentation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyAttendanceRequestDetailViewModel.clearPendingStore() {
    withContext(Dispatchers.IO) {
        try {
            store.clear()
        } catch (ignored: Exception) {
            Unit
        }
    }
}
