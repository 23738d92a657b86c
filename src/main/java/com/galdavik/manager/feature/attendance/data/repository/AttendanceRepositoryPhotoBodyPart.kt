/*
 * Streams an attendance photo into an OkHttp request body, copying the upload's stream in chunks
 * and requiring the byte count to equal the declared size.
 */
package com.galdavik.manager.feature.attendance.data.repository

import java.io.IOException

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink

internal class AttendanceRepositoryPhotoBodyPart(
    private val upload: AttendancePhotoUpload,
) : RequestBody() {
    override fun contentType(): MediaType = upload.mimeType.toMediaType()

    override fun contentLength(): Long = upload.sizeBytes

    override fun writeTo(sink: BufferedSink) {
        upload.openStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var written = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                written += read
                // Checked before each write, so with 1000 bytes declared and chunks of 800 then
                // 300, it throws at 1100 with only 800 bytes sent.
                if (written > upload.sizeBytes) {
                    throw IOException("Photo exceeds declared size")
                }
                sink.write(buffer, 0, read)
            }
            // A stream that ends short of the declared length also fails.
            if (written != upload.sizeBytes) {
                throw IOException("Photo size changed")
            }
        }
    }
}
