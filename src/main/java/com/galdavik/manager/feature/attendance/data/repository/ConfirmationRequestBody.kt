/*
 * Wraps a fixed byte array as a UTF-8 JSON request body whose length is known before sending.
 */
package com.galdavik.manager.feature.attendance.data.repository

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class ConfirmationRequestBody(private val bytes: ByteArray) : RequestBody() {
    override fun contentType(): MediaType = "application/json; charset=UTF-8".toMediaType()
    override fun contentLength(): Long = bytes.size.toLong()
    /**
     * Writes the same array on every call, so the body can be written more than once.
     */
    override fun writeTo(sink: BufferedSink) { sink.write(bytes) }
}
