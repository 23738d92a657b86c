package com.galdavik.manager.feature.attendance.data.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.io.ByteArrayOutputStream
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Decodes the given image bytes and re-encodes them as a compact WebP upload. */
suspend fun compactAttendanceUpload(bytes: ByteArray): ByteArray = withContext(Dispatchers.IO) {
    // Undecodable bytes come back as null and are reported as AttendancePhotoException.
    val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw AttendancePhotoException()
    try {
        encodeWebp(source, 640, 96 * 1024).bytes
    } finally {
        source.recycle()
    }
}

private suspend fun encodeWebp(source: Bitmap, maxEdge: Int, maxBytes: Int): EncodedPhoto {
    val format = if (Build.VERSION.SDK_INT >= 30) {
        Bitmap.CompressFormat.WEBP_LOSSY
    } else {
        @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
    }
    // Never upscales: a 400x300 source starts at edge 400, not 640.
    var edge = minOf(maxOf(source.width, source.height), maxEdge)
    while (true) {
        val ratio = edge.toDouble() / maxOf(source.width, source.height)
        val bitmap = Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).roundToInt().coerceAtLeast(1),
            (source.height * ratio).roundToInt().coerceAtLeast(1),
            true
        )
        try {
            // Tries the lower quality at the same size before shrinking.
            listOf(84, 68).forEach { quality ->
                coroutineContext.ensureActive()
                val output = ByteArrayOutputStream()
                if (!bitmap.compress(format, quality, output)) throw AttendancePhotoException()
                // Empty output counts as a miss, like an oversized one.
                if (output.size() in 1..maxBytes) {
                    return EncodedPhoto(output.toByteArray(), bitmap.width, bitmap.height)
                }
            }
        } finally {
            // createScaledBitmap may return the source itself, which the caller recycles.
            if (bitmap !== source) bitmap.recycle()
        }
        if (edge <= 320) throw AttendancePhotoException()
        // Shrinks by a third down to a floor of 320: edges 640, 426, 320, then fail.
        edge = maxOf(320, edge * 2 / 3)
    }
}
