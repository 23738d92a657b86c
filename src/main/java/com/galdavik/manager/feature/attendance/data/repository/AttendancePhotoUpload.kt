/*
 * Describes a photo to upload; openStream produces its content on demand.
 */
package com.galdavik.manager.feature.attendance.data.repository

import java.io.InputStream

class AttendancePhotoUpload(val mimeType: String, val sizeBytes: Long, val openStream: () -> InputStream)
