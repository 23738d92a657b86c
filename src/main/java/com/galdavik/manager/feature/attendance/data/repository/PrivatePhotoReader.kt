/*
 * Turns an OkHttp response body into a byte array behind a suspend step, buffering the whole photo
 * in memory; use closes the body whether reading finishes or not.
 */
package com.galdavik.manager.feature.attendance.data.repository

import java.io.ByteArrayOutputStream

import okhttp3.ResponseBody

private const val MAX_PRIVATE_PHOTO_BYTES = 2 * 1024 * 1024

internal fun interface PrivatePhotoReader {
    suspend fun invoke(): ByteArray
}

// Reads a WebP photo from the body, rejecting other types, empty bodies and oversized data.
internal fun privatePhotoReader(body: ResponseBody) = PrivatePhotoReader {
    body.use { response ->
        if (response.contentType()?.toString() != "image/webp") {
            invalidResponse()
        }
        val output = ByteArrayOutputStream()
        response.byteStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Checked per chunk, so reading stops soon after the running total passes 2 MiB
                // (2,097,152 bytes) rather than after the whole body.
                if (total > MAX_PRIVATE_PHOTO_BYTES) {
                    invalidResponse()
                }
                output.write(buffer, 0, read)
            }
        }
        if (output.size() == 0) {
            invalidResponse()
        }
        output.toByteArray()
    }
}
