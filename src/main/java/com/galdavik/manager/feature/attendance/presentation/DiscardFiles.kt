/*
 * Calls delete on every pending document in list order; an empty list does nothing.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AbsenceDocument

internal suspend fun discardFiles(
    pending: List<AbsenceDocument>,
) {
    pending.forEach { it.delete() }
}
