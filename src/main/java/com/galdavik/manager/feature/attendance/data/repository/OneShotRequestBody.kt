/*
 * Wraps another request body and forwards its content type, length and writing, but marks the
 * whole body as one-shot.
 */
package com.galdavik.manager.feature.attendance.data.repository

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class OneShotRequestBody(private val body: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = body.contentLength()
    override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
    /**
     * Tells OkHttp not to send this body again on a retry or redirect.
     */
    override fun isOneShot(): Boolean = true
}
