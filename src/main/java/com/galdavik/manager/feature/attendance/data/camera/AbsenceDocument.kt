/*
 * Wraps an absence document file with its metadata, exposing it as an upload, as raw bytes, or for
 * deletion.
 */
package com.galdavik.manager.feature.attendance.data.camera

import com.galdavik.manager.feature.attendance.data.repository.AttendancePhotoUpload
import java.io.File
import java.util.UUID

class AbsenceDocument(
    val id: UUID,
    val displayName: String,
    private val file: File,
    val mimeType: String,
    val sizeBytes: Long,
) {
    /**
     * The lambda opens a new stream on every call, so the file must outlive the upload.
     */
    fun upload(): AttendancePhotoUpload =
        AttendancePhotoUpload(mimeType, sizeBytes) { file.inputStream() }

    internal fun bytes(): ByteArray = file.readBytes()

    fun delete() {
        file.delete()
    }
}
