/*
 * Calls delete on the given absence document and returns when it finishes.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocument

internal suspend fun addDocumentDelete(
    document: AbsenceDocument,
) {
    document.delete()
}
