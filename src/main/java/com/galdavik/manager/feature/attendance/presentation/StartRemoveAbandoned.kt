/*
 * Asks the view model's reader to remove abandoned files.
 */
package com.galdavik.manager.feature.attendance.presentation

internal suspend fun startRemoveAbandoned(
    model: AttendanceAbsenceViewModel,
) {
    model.reader.removeAbandonedFiles()
}
