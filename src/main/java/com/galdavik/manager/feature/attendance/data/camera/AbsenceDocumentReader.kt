/*
 * Copies a picked image from a content URI into a private cache folder and returns it as an
 * AbsenceDocument, after checking its media type, size and dimensions. The read method takes a
 * shared lock, runs readLocked and maps its failures to AbsenceDocumentProblem values. readLocked
 * keeps the copied bytes unchanged when they are within the limits. Otherwise downscale decodes a
 * smaller bitmap, applies the EXIF rotation and re-encodes it as WebP. removeAbandonedFiles
 * deletes whatever the cache folder holds, including documents returned earlier.
 */
package com.galdavik.manager.feature.attendance.data.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AbsenceDocumentReader(context: Context) {
    private val app = context.applicationContext
    private val directory = File(app.cacheDir, "attendance-absence")

    /**
     * Runs under the same lock as read, so it never deletes a copy that is still being written.
     */
    suspend fun removeAbandonedFiles() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                directory.listFiles()?.forEach { it.delete() }
            }
        }
    }

    /**
     * Failures are mapped as follows: OutOfMemoryError becomes TooLarge, and IOException or
     * SecurityException becomes Unreadable. Exceptions of other types pass through unchanged.
     */
    suspend fun read(uri: Uri): AbsenceDocument = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                readLocked(uri)
            } catch (_: OutOfMemoryError) {
                throw AbsenceDocumentException(AbsenceDocumentProblem.TooLarge)
            } catch (problem: AbsenceDocumentException) {
                throw problem
            } catch (_: IOException) {
                throw AbsenceDocumentException(AbsenceDocumentProblem.Unreadable)
            } catch (_: SecurityException) {
                throw AbsenceDocumentException(AbsenceDocumentProblem.Unreadable)
            }
        }
    }

    private fun readLocked(uri: Uri): AbsenceDocument {
        val resolver = app.contentResolver
        val mediaType = resolver.getType(uri)
        // A null type is not in ACCEPTED, so it is reported as Unsupported.
        if (mediaType !in ACCEPTED) throw AbsenceDocumentException(AbsenceDocumentProblem.Unsupported)
        val nameColumn = arrayOf(OpenableColumns.DISPLAY_NAME)
        // Takes the display name from the first row; a missing cursor, missing row, null or blank
        // name all give "sustento".
        val visibleName = resolver.query(uri, nameColumn, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }.orEmpty().ifBlank { "sustento" }

        if (!directory.exists() && !directory.mkdirs()) throw IOException("Private cache unavailable")
        val source = File.createTempFile("source-", ".bin", directory)
        var result: File? = null
        try {
            // Counts bytes as they arrive and stops with TooLarge once the total passes 40 MiB,
            // before that chunk is written. A null stream becomes an IOException and so
            // Unreadable.
            val total = resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(source).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        copied += count
                        if (copied > MAX_SOURCE_BYTES) throw AbsenceDocumentException(AbsenceDocumentProblem.TooLarge)
                        output.write(buffer, 0, count)
                    }
                    copied
                }
            } ?: throw IOException("Image unavailable")
            if (total == 0L) throw AbsenceDocumentException(AbsenceDocumentProblem.Unreadable)

            // Decodes only the header: no pixels are allocated, and unrecognised data leaves the
            // width or height at zero or below.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw AbsenceDocumentException(AbsenceDocumentProblem.Unsupported)
            }
            // Size or shape alone triggers re-encoding; for example, a 1 MiB photo of 3000×2000
            // has 6,000,000 pixels, which is over 4,000,000.
            if (total > MAX_BYTES ||
                maxOf(bounds.outWidth, bounds.outHeight) > MAX_EDGE ||
                bounds.outWidth.toLong() * bounds.outHeight.toLong() > MAX_PIXELS
            ) {
                val downscaled = downscale(source, bounds)
                result = downscaled
                return AbsenceDocument(UUID.randomUUID(), visibleName, downscaled, "image/webp", downscaled.length())
            }
            result = source
            // mediaType passed the ACCEPTED check, so checkNotNull cannot fail here.
            return AbsenceDocument(UUID.randomUUID(), visibleName, source, checkNotNull(mediaType), total)
        } finally {
            // Runs on success and on failure, removing the raw copy unless it is the file being
            // returned.
            if (result !== source) source.delete()
        }
    }

    private fun downscale(source: File, bounds: BitmapFactory.Options): File {
        // Doubles the sample size until the decoded image fits both the edge and the pixel limit.
        var sample = 1
        // For example, 6000×4000 fails at sample 1 (edge) and at sample 2 (3000×2000 is 6,000,000
        // pixels), then fits at 4 (1500×1000).
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_EDGE ||
            (bounds.outWidth / sample).toLong() * (bounds.outHeight / sample).toLong() > MAX_PIXELS
        ) sample *= 2

        val decoding = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeFile(source.path, decoding)
            ?: throw AbsenceDocumentException(AbsenceDocumentProblem.Unsupported)
        val target = File.createTempFile("document-", ".webp", directory)
        var bitmap = decoded
        return try {
            // decodeFile ignores EXIF, so rotation is applied by hand; orientations other than 90,
            // 180 and 270 are left unrotated.
            val orientation = FileInputStream(source).use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            if (degrees != 0f) {
                val matrix = Matrix().apply { postRotate(degrees) }
                bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            }
            // WEBP_LOSSY exists only from API 30; older versions use WEBP.
            val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bitmap.CompressFormat.WEBP_LOSSY
            } else {
                @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            }
            // Tries decreasing qualities until the output fits the size limit.
            listOf(85, 75, 65).firstNotNullOfOrNull { quality ->
                FileOutputStream(target).use { output ->
                    if (!bitmap.compress(format, quality, output)) {
                        throw AbsenceDocumentException(AbsenceDocumentProblem.Unreadable)
                    }
                }
                // Each attempt overwrites target; the first quality whose output is 1 byte to 4
                // MiB wins, and if none fits the result is TooLarge.
                target.takeIf { it.length() in 1..MAX_BYTES }
            } ?: throw AbsenceDocumentException(AbsenceDocumentProblem.TooLarge)
        } catch (problem: Throwable) {
            // Removes a partial or oversized output before rethrowing.
            target.delete()
            throw problem
        } finally {
            // Frees the rotated copy, if one was made, as well as the decoded bitmap.
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }

    private companion object {
        /**
         * Lives in the companion, so every instance shares one lock over the same folder.
         */
        val mutex = Mutex()
        const val MAX_SOURCE_BYTES = 40L * 1024L * 1024L
        const val MAX_BYTES = 4L * 1024L * 1024L
        const val MAX_EDGE = 4_096
        const val MAX_PIXELS = 4_000_000L
        val ACCEPTED = setOf("image/jpeg", "image/png", "image/webp")
    }
}
