/*
 * Internal suspend wrapper that validates a photo upload response by delegating to `checked()`.
 */
package com.galdavik.manager.feature.attendance.data.repository

import com.galdavik.manager.feature.attendance.data.remote.AttendancePhotoUploadResponse

internal suspend fun AttendancePhotoUploadResponse.checkUploadedPhoto(): AttendancePhotoUploadResponse =
    checked()
