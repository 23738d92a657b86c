/*
 * Suspending wrapper that deletes an absence document through its own delete call.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocument

internal suspend fun AbsenceDocument.deleteDocument() {
    delete()
}
