/*
 * Turns camera captures into size-bounded WebP files in a private cache directory, and re-encodes
 * image bytes into smaller WebP uploads. process always closes the ImageProxy and runs encode
 * under one mutex shared by all instances, which also guards removal of leftover files. encode
 * validates, decodes, crops and rotates, then encodeWebp shrinks edge and quality until the output
 * fits.
 */
package com.galdavik.manager.feature.attendance.data.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.os.Build
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Decodes the given image bytes and re-encodes them as a compact WebP upload. */
suspend fun compactAttendanceUpload(bytes: ByteArray): ByteArray = withContext(Dispatchers.IO) {
    val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?: throw AttendancePhotoException()
    try {
        encodeWebp(source, 640, 96 * 1024).bytes
    } finally {
        source.recycle()
    }
}

private suspend fun encodeWebp(source: Bitmap, maxEdge: Int, maxBytes: Int): EncodedPhoto {
    val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Bitmap.CompressFormat.WEBP_LOSSY
    } else {
        @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
    }
    // The edge drops by a third per round and never goes below 320: from 1280 it goes 853, 568,
    // 378, 320, and from 640 it goes 426, 320. A failure at 320 throws.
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
            // Each size is tried at quality 84 and then 68, and the first non-empty output within
            // maxBytes is returned.
            listOf(84, 68).forEach { quality ->
                coroutineContext.ensureActive()
                val output = ByteArrayOutputStream()
                if (!bitmap.compress(format, quality, output)) throw AttendancePhotoException()
                if (output.size() in 1..maxBytes) {
                    return EncodedPhoto(output.toByteArray(), bitmap.width, bitmap.height)
                }
            }
        } finally {
            // The source stays owned by the caller, so only a distinct scaled copy is recycled.
            if (bitmap !== source) bitmap.recycle()
        }
        if (edge <= 320) throw AttendancePhotoException()
        edge = maxOf(320, edge * 2 / 3)
    }
}

class AttendancePhotoProcessor(context: Context) {
    private val directory = File(context.applicationContext.cacheDir, "attendance-capture")

    suspend fun removeAbandonedFiles() = withContext(Dispatchers.IO) {
        // The shared mutex keeps cleanup from running while a capture is being encoded.
        processing.withLock {
            directory.apply { if (!exists() && !mkdirs()) throw IOException("Private cache unavailable") }
            // A null listing is reported as the same error, and a file that is gone counts as
            // removed even if delete returned false.
            directory.listFiles()?.filter { it.isFile && it.name.endsWith(".webp") }
                ?.forEach { if (!it.delete() && it.exists()) throw IOException("Previous capture cannot be removed") }
                ?: throw IOException("Private cache unavailable")
        }
    }

    suspend fun process(image: ImageProxy): AttendancePhoto {
        var result: AttendancePhoto? = null
        return try {
            try {
                // result is cleared only after withContext returns, so a photo finished just
                // before cancellation is still deleted by the finally block.
                withContext(Dispatchers.IO) { processing.withLock { encode(image).also { result = it } } }
                    .also { result = null }
            } catch (e: OutOfMemoryError) {
                // Running out of memory is reported with memory set.
                throw AttendancePhotoException(true)
            }
        } finally {
            image.close()
            // A photo that was encoded but never handed to the caller is discarded.
            result?.also {
                it.invalidate()
                withContext(NonCancellable + Dispatchers.IO) { it.delete() }
            }
        }
    }

    private suspend fun encode(image: ImageProxy): AttendancePhoto {
        // The 4,000,000-pixel cap admits 2000 × 2000 but rejects 2560 × 1600, which is 4,096,000
        // pixels.
        if (image.format != ImageFormat.JPEG || image.width.toLong() * image.height > MAX_PIXELS)
            throw AttendancePhotoException()
        val buffer = image.planes.firstOrNull()?.buffer ?: throw AttendancePhotoException()
        val imageBytes = buffer.remaining()
        // The raw JPEG may take at most 16 MiB.
        if (imageBytes !in 1..16_777_216) throw AttendancePhotoException()
        val data = ByteArray(imageBytes).also(buffer::get)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reading only the bounds checks the JPEG's own dimensions before a full bitmap is
        // allocated.
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outWidth.toLong() * bounds.outHeight > MAX_PIXELS
        ) throw AttendancePhotoException()
        currentCoroutineContext().ensureActive()

        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size)
            ?: throw AttendancePhotoException()
        var upright: Bitmap? = null
        var file: File? = null
        try {
            val cropRect = image.cropRect
            // The crop and the rotation are applied in one createBitmap call, so the saved photo
            // is upright.
            val matrix = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
            upright = Bitmap.createBitmap(
                decoded,
                cropRect.left,
                cropRect.top,
                cropRect.width(),
                cropRect.height(),
                matrix,
                true,
            )
            if (upright.width.toLong() * upright.height > MAX_PIXELS)
                throw AttendancePhotoException()
            // Longest edge 1280 px, at most 384 KiB of output.
            val output = encodeWebp(upright, 1280, 393_216)
            directory.apply { if (!exists() && !mkdirs()) throw IOException("Private cache unavailable") }
            file = File.createTempFile("capture-", ".webp", directory)
            file.writeBytes(output.bytes)
            currentCoroutineContext().ensureActive()
            // Clearing file hands ownership to the returned photo, so the finally block keeps it.
            return AttendancePhoto(file, output.width, output.height, output.bytes.size.toLong()).also { file = null }
        } finally {
            // createBitmap can return decoded itself, so upright is recycled only when it is a
            // separate bitmap.
            if (upright !== decoded) upright?.recycle()
            decoded.recycle()
            file?.delete()
        }
    }

    private companion object {
        val processing = Mutex()
        const val MAX_PIXELS = 4_000_000L
    }
}
