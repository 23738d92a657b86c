/*
 * Holds one encoded capture that lives in a file, along with its pixel size and byte length. A
 * photo the processor never handed over is invalidated and then deleted. Once invalidated, the
 * byte count reads zero and opening a stream fails. The preview decodes the file on the IO
 * dispatcher.
 */
package com.galdavik.manager.feature.attendance.data.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttendancePhoto internal constructor(
    private val file: File,
    val width: Int,
    val height: Int,
    private val encodedBytes: Long
) {
    private val valid = AtomicBoolean(true)
    val byteCount: Long get() = if (valid.get()) encodedBytes else 0L

    internal fun invalidate() { valid.set(false) }
    internal fun delete() { file.delete() }

    internal fun openStream(): InputStream {
        check(valid.get()) { "Photograph no longer belongs to this operation" }
        return file.inputStream()
    }

    internal suspend fun preview(): Bitmap = withContext(Dispatchers.IO) {
        openStream().use { input ->
            // Halve the resolution for photos above one megapixel
            val sampleSize = if (width.toLong() * height > 1_000_000L) 2 else 1
            // Example: 1280 × 853 is 1,091,840 pixels, so it decodes at about 640 × 426.
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            BitmapFactory.decodeStream(input, null, options)
                ?: throw IOException("Photograph cannot be decoded")
        }
    }
}
