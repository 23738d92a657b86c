/*
 * Suspending wrapper that removes an attendance photo via its delete.
 */
package com.galdavik.manager.feature.attendance.presentation

import com.galdavik.manager.feature.attendance.data.camera.AttendancePhoto

internal suspend fun deletePhoto(photo: AttendancePhoto) {
    photo.delete()
}
